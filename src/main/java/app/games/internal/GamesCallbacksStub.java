/*
 * Turns numbered incoming transactions into calls on this object's callback methods. b reads the
 * arguments for a code out of the data Parcel in a fixed order, calls the one matching method,
 * then writes a no-exception header to reply and returns true. Codes sit in nested switches, and
 * each group is reached only through the default of the group before, so a code is tried group by
 * group until one matches. A code no group knows returns false with reply untouched. Subclasses
 * such as GamesCallbacksAdapter, whose methods are all empty, supply the callback bodies.
 */
package app.games.internal;

import android.os.Bundle;
import android.os.Parcel;

import capability.CapabilityParcel;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.games.r_2;
import content.ContentParcel;
import result.ResultParcel;

/**
 * Left abstract because it supplies no callback bodies; b is final, so a subclass changes what
 * happens on each code only by overriding the callbacks, never the code-to-method table.
 */
public abstract class GamesCallbacksStub extends com.google.android.gms.internal.games.a_2 implements IGamesCallbacks{
	public GamesCallbacksStub(){
		// This descriptor string differs from the one in GamesClientStub only in naming
		// IGamesCallbacks instead of IGamesClient.
		super("com.google.android.gms.games.internal.IGamesCallbacks");
	}
	// Dispatches incoming binder transactions to the callback methods
	@Override
	protected final boolean b(int code, Parcel data, Parcel reply, int flags) {
		// Worked example, code 8002: it finds no match among 5001–5011, 5016–5040 or 6001–6002,
		// then matches in the 8001–8010 group, reads an int and a Bundle, and calls
		// onBundleReceived; each enclosing break then leads down to writeNoException and return
		// true.
		switch(code) {
			// First group: 5001–5011, with no gaps.
			case 5001: {
				// Arguments are evaluated left to right, so the int is read before the string; a
				// sender that writes them in another order gets every later value misread.
				this.onStringSaved(data.readInt(), data.readString());
				break;
			}
			case 5002: {
				// Parcelable arguments go through r_2.b with the CREATOR of the declared type, and
				// the returned Object is cast to that type.
				this.onLeaderboardsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5003: {
				this.onIdResult(data.readInt(), data.readString());
				break;
			}
			case 5004: {
				this.onFriendsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5005: {
				// Both DataHolders are read back to back; the first one read becomes the first
				// argument, so swapping the parcel order swaps the two.
				this.onPairLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR), 
						(DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5006: {
				this.onParticipantsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5007: {
				this.onRequestsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5008: {
				this.onDataLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5009: {
				this.onNotificationsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5010: {
				this.onProfileLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			case 5011: {
				this.onClaimsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
				break;
			}
			// Codes 5012–5015 appear in no group, so they pass every default down to the innermost
			// one and return false.
			default: {
				switch(code) {
					case 5016: {
						// 5016 reads nothing from data; the reply still gets the no-exception
						// header.
						this.onComplete();
						break;
					}
					case 5017: {
						this.onContactsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5018: {
						this.onSessionsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5019: {
						this.onStatsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5020: {
						this.onStringStatusAlt(data.readInt(), data.readString());
						break;
					}
					case 5021: {
						this.onDescriptorsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5022: {
						this.onScoresLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5023: {
						this.onLeaderboardScoresLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5024: {
						this.onInvitesCleared((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5025: {
						this.onMatchDataLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5026: {
						// Codes 5026–5031 all share this layout of a DataHolder followed by a
						// String array, so each of them is read with the same pair of calls.
						this.onPlayersLoadedByIds((DataHolder)r_2.b(data, DataHolder.CREATOR), data.createStringArray());
						break;
					}
					case 5027: {
						this.onLoadedWithIds((DataHolder)r_2.b(data, DataHolder.CREATOR), data.createStringArray());
						break;
					}
					case 5028: {
						this.onDataWithIds((DataHolder)r_2.b(data, DataHolder.CREATOR), data.createStringArray());
						break;
					}
					case 5029: {
						this.onDataWithNames((DataHolder)r_2.b(data, DataHolder.CREATOR), data.createStringArray());
						break;
					}
					case 5030: {
						this.onDataWithKeys((DataHolder)r_2.b(data, DataHolder.CREATOR), data.createStringArray());
						break;
					}
					case 5031: {
						this.onMultiDataWithKeys((DataHolder)r_2.b(data, DataHolder.CREATOR), data.createStringArray());
						break;
					}
					case 5032: {
						// CapabilityParcel, like ContentParcel and ResultParcel elsewhere, is read
						// through r_2.b with its own CREATOR.
						this.onCapabilitiesLoaded((CapabilityParcel)r_2.b(data, CapabilityParcel.CREATOR));
						break;
					}
					case 5033: {
						// Two ints precede the string: the first read becomes statusCode and the
						// second extra, following argument order.
						this.onIntIntStringResult(data.readInt(), data.readInt(), data.readString());
						break;
					}
					case 5034: {
						// r_2.e is read third, after the int and the string, and supplies the
						// boolean parameter.
						this.onStringBooleanResult(data.readInt(), data.readString(), r_2.e(data));
						break;
					}
					case 5035: {
						this.onSnapshotCommitted((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5036: {
						this.onIntStatusCode(data.readInt());
						break;
					}
					case 5037: {
						this.onAchievementUpdated((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5038: {
						this.onInvitationsReceived((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5039: {
						this.onTurnBasedMatchesLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
						break;
					}
					case 5040: {
						// 5040 closes this group; 5016–5040 has no gaps, so every code in that
						// range is handled.
						this.onLeftRoom(data.readInt());
						break;
					}
					default: {
						// Only two codes, 6001 and 6002, live in this group; each carries a single
						// string.
						switch(code) {
							case 6001: {
								this.onRoomIdCreated(data.readString());
								break;
							}
							case 6002: {
								this.onAccountNameChanged(data.readString());
								break;
							}
							default: {
								// Group 8001–8010 has no gaps, so every code in that range is
								// handled; 8002 and 8007 read an int before their payload, and the
								// rest read one value.
								switch(code) {
									case 8001: {
										this.onPlayerStatsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
										break;
									}
									case 8002: {
										this.onBundleReceived(data.readInt(), (Bundle)r_2.b(data, Bundle.CREATOR));
										break;
									}
									case 8003: {
										this.onEventsUpdated((DataHolder)r_2.b(data, DataHolder.CREATOR));
										break;
									}
									case 8004: {
										this.onLevelsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
										break;
									}
									case 8005: {
										this.onGamesLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
										break;
									}
									case 8006: {
										this.onOwnersLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
										break;
									}
									case 8007: {
										this.onStringStatus(data.readInt(), data.readString());
										break;
									}
									case 8008: {
										this.onInvitationsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
										break;
									}
									case 8009: {
										this.onSignOutResult(data.readString());
										break;
									}
									case 8010: {
										this.onInvitationIdReceived(data.readString());
										break;
									}
									default: {
										// 10001–10006 are all handled; only 10005 reads an int
										// ahead of its Bundle.
										switch(code) {
											case 10001: {
												this.onRoomsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
												break;
											}
											case 10002: {
												this.onStringReceived(data.readString());
												break;
											}
											case 10003: {
												this.onRoomsInvitationsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
												break;
											}
											case 10004: {
												this.onRequestsSent((DataHolder)r_2.b(data, DataHolder.CREATOR));
												break;
											}
											case 10005: {
												this.onBundleResult(data.readInt(), (Bundle)r_2.b(data, Bundle.CREATOR));
												break;
											}
											case 10006: {
												this.onInboxLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
												break;
											}
											default: {
												// 12002 and 12003 fall between cases here and are
												// absent from later groups, so they end in return
												// false.
												switch(code) {
													case 12001: {
														this.onDetailsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
														break;
													}
													case 12004: {
														this.onDataWithCallback((DataHolder)r_2.b(data, DataHolder.CREATOR), 
																(ContentParcel)r_2.b(data, ContentParcel.CREATOR));
														break;
													}
													case 12005: {
														this.onMatchesLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
														break;
													}
													case 12006: {
														this.onTurnsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
														break;
													}
													case 12007: {
														this.onAvatarLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
														break;
													}
													case 12008: {
														this.onTokenLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
														break;
													}
													default: {
														// 12009, 12010 and 12013 match no case in this group
														// or the one above, so they also reach return false.
														switch(code) {
															case 12011: {
																this.onSettingsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																break;
															}
															case 12012: {
																this.onStringResult(data.readInt(), data.readString());
																break;
															}
															case 12014: {
																this.onSnapshotMetadataLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																break;
															}
															case 12015: {
																this.onBundleStatusAlt(data.readInt(), (Bundle)r_2.b(data, Bundle.CREATOR));
																break;
															}
															case 12016: {
																this.onGamerLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																break;
															}
															case 12017: {
																// Reads, in order, a DataHolder, a string and three
																// ContentParcels; the three parcels fill the third,
																// fourth and fifth parameters in the order they are
																// read.
																this.onMultiCallbacksLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR), 
																		data.readString(), 
																		(ContentParcel)r_2.b(data, ContentParcel.CREATOR), 
																		(ContentParcel)r_2.b(data, ContentParcel.CREATOR), 
																		(ContentParcel)r_2.b(data, ContentParcel.CREATOR));
																break;
															}
															default: {
																// From here on, the 13001–13002, 14001 and 15001
																// groups each hold one or two codes before the final
																// catch-all group.
																switch(code) {
																	case 13001: {
																		this.onPlayersLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																		break;
																	}
																	case 13002: {
																		this.onConnectionStatus(data.readInt());
																		break;
																	}
																	default: {
																		switch(code) {
																			case 14001: {
																				// The only case that reads a whole array of
																				// parcelables, via Parcel.createTypedArray with
																				// DataHolder.CREATOR, rather than one object through
																				// r_2.b.
																				this.onMultipleDataLoaded((DataHolder[])data.createTypedArray(DataHolder.CREATOR));
																				break;
																			}
																			default: {
																				switch(code) {
																					case 15001: {
																						this.onAchievementsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																						break;
																					}
																					default: {
																						// This last group mixes codes from 9001 to 25003 out
																						// of numeric order; since none repeats a value from
																						// an earlier group, their order changes no outcome,
																						// but a code added here that already matches above
																						// would never get this far.
																						switch(code) {
																							case 9001: {
																								this.onEventsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 11001: {
																								// 11001 sits in this last group although its value
																								// lies between the 10001 and 12001 groups; it still
																								// matches here because no earlier case shares it.
																								this.onBundleLoaded(data.readInt(), (Bundle)r_2.b(data, Bundle.CREATOR));
																								break;
																							}
																							case 17002: {
																								this.onSignInStatus(data.readInt());
																								break;
																							}
																							case 19001: {
																								this.onResultLoaded(data.readInt(), (ResultParcel)r_2.b(data, ResultParcel.CREATOR));
																								break;
																							}
																							case 19002: {
																								this.onBooleanStatus(data.readInt(), r_2.e(data));
																								break;
																							}
																							case 19008: {
																								this.onResultCode(data.readInt());
																								break;
																							}
																							case 19009: {
																								this.onSimpleStatus(data.readInt());
																								break;
																							}
																							case 19010: {
																								this.onStatusCode(data.readInt());
																								break;
																							}
																							case 20001: {
																								this.onConsentLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20002: {
																								this.onRoomsUpdated((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20003: {
																								this.onQuestsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20004: {
																								this.onDataHolderLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20005: {
																								this.onSnapshotsLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20006: {
																								this.onGamesDataLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20007: {
																								this.onRecentPlayersLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20008: {
																								this.onAchievementsLoadedByIds((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20009: {
																								this.onGameLoaded((DataHolder)r_2.b(data, DataHolder.CREATOR));
																								break;
																							}
																							case 20012: {
																								// Status arrives as a parcelable read through
																								// Status.CREATOR, unlike the plain int status codes
																								// most other cases read.
																								this.onStatusReceived((Status)r_2.b(data, Status.CREATOR));
																								break;
																							}
																							case 20019: {
																								this.onStatusChanged(data.readInt());
																								break;
																							}
																							case 20020: {
																								this.onBundleUpdated(data.readInt(), (Bundle)r_2.b(data, Bundle.CREATOR));
																								break;
																							}
																							case 23001: {
																								this.onAchievementIncremented(data.readInt());
																								break;
																							}
																							case 23002: {
																								this.onWarning(data.readInt());
																								break;
																							}
																							case 23003: {
																								this.onTimeout(data.readInt());
																								break;
																							}
																							case 23004: {
																								this.onIntResult(data.readInt());
																								break;
																							}
																							case 23005: {
																								this.onMatchStatus(data.readInt());
																								break;
																							}
																							case 24002: {
																								// No leading int here: the whole payload is the
																								// single value from r_2.e.
																								this.onBooleanResult(r_2.e(data));
																								break;
																							}
																							case 25002: {
																								this.onStringOnly(data.readString());
																								break;
																							}
																							case 25003: {
																								this.onStatusWithName((Status)r_2.b(data, Status.CREATOR), data.readString());
																								break;
																							}
																							default: {
																								// The only path that returns false, and it does so
																								// before any write to reply.
																								return false;
																							}
																						}
																						// Each break after an inner switch ends the
																						// enclosing default case, so control unwinds outward
																						// to the shared tail below.
																						break;
																					}
																				}
																				break;
																			}
																		}
																		break;
																	}
																}
																break;
															}
														}
														break;
													}
												}
												break;
											}
										}
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
				break;
			}
		}
		// Runs after every matched case; if a callback throws, this line is skipped and the
		// exception propagates out of b with no header written.
		reply.writeNoException();
		return true;
	}
}
