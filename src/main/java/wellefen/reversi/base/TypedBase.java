/*
 * Generic base over d3.b_2 that casts the results of l and e to Host and TypedBase, so callers can
 * chain calls without casting.
 */
package wellefen.reversi.base;

public abstract class TypedBase<T> extends d3.b_2<T>{
public TypedBase(Host l, String key, String desc, Object initVal, Class<T> type){
	super(l,key,desc,initVal,type);
}
@Override
public final Host l(){return (Host) super.l();}
@Override
public TypedBase<T> e(String k, Object o){return (TypedBase<T>)super.e(k, o);}
}
