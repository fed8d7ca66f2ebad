/*
 * Drives an ad player over a socket from one background thread. The thread connects, picks the
 * next track from the currently relevant playlist, sends it with PLAY as a serialized object, and
 * polls for an ENDPLAY or ERROR reply. Other threads steer that loop only through the volatile
 * stateFlag. Menu, service, payment and status requests each set a flag, and the polling loop acts
 * on it and resets it to MANAGERPL. While a service playlist plays, the interrupted playlist is
 * parked in mainPL until the menu is reached. Every write to objOut holds the instance lock, so
 * onExit can send EXIT beside run.
 */
package ru.torteza.module.utils.managerpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Movie;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ThreadUtil;

public class ManagerPL implements Runnable,ModuleTypeListener,ServiceIdListener,Serializable {

    /**
     * App home with backslashes turned into slashes plus "/ad", e.g. "C:\app" becomes "C:/app/ad".
     */
    public static final String TRACKS_DIR = PathUtils.getAppHome().replace("\\","/")+"/ad";
    public static final String DEFAULT_TRACK_NAME = "default.mp4";
    public static final String PLAYER_HOST_NAME = "advplayer.hostname";
    public static final String PLAYER_PORT = "advplayer.port";
    
    public static final int SOCKET_PORT = 8189;
    /**
     * Codes shared with the player: PLAY, EXIT and GET_STATUS are written, ENDPLAY and ERROR are
     * read, and MANAGERPL through GET_STATUS also serve as stateFlag values.
     */
    public static final int UNKNOWN = 0;
    public static final int PLAY = 1;
    public static final int STOP = 2;
    public static final int EXIT = 3;
    public static final int PLAYING = 4;
    public static final int ENDPLAY = 5;
    public static final int ERROR = 6;
    public static final int MANAGERPL = 7;
    public static final int MENU = 8;
    public static final int SERVICE = 9;
    public static final int PAYMENT = 10;
    public static final int GET_STATUS = 11;
    
    private static ManagerPL instance;
    private ArrayList<PlayList> playLists;
    private PlayList currPL;
    private Track currTrack;
    private Movie[] movies;
    /**
     * Written by listener threads through setStateFlag and read by run; MANAGERPL means no request
     * is pending.
     */
    private volatile int stateFlag;
    private int idService;
    /**
     * Set to -1 by getStatus while it waits, then filled by run with the player's reply.
     */
    private volatile int playerStatus;
    private Logger log = Logger.getLogger("adv");
    private Socket s;
    private ObjectOutputStream objOut;
    
    private ManagerPL() {
    	
        log.setAdditivity(false);
    }

    public static ManagerPL getInstance() {
        if (instance == null) {
            // Created on first call; later calls return the same object.
            instance = new ManagerPL();
        }
        
        return instance;
    }
    
    @Override
    public void run() {
    	log.info("Запущен менеджер плейлистов");
    	
    	try {
			ReferenceManager rm = ReferenceManager.getInstance();
	        PlayList mainPL = null;
	        movies = null;
	        currPL = null;
	        // Clears any flag raised before the thread started.
	        stateFlag = MANAGERPL;

	        
	    	//пока не попробуем на подключиться к серверу, будем спать
			while (!Thread.currentThread().isInterrupted()) {
				// Blocks until a connection is made or the thread is interrupted.
				connectToPlayer();
				 	InputStream inStream = null;
		            OutputStream outStream = null;
		            ObjectInputStream objIn = null;
		            objOut = null;
		            
			        try {
			        	
			            inStream = s.getInputStream();
			            outStream = s.getOutputStream();
			            
			            // The output stream is created before the input stream because
			            // ObjectInputStream's constructor blocks until it reads the peer's stream
			            // header, which the peer's ObjectOutputStream writes when created.
			            objOut = new ObjectOutputStream(outStream);
			            objIn = new ObjectInputStream(inStream);
			           
			            
			            // Remaining plays of currTrack; a new track is chosen only when this drops
			            // below 1.
			            int numRepeats = 0;
			            
			            
			            while (!Thread.currentThread().isInterrupted()) {
			            	log.debug("Проверка справочников на обновление");
			            	// Rebuilds playLists only when ReferenceManager returns a different
			            	// array, and may null currPL so it is reselected below.
			            	initMovies(rm.getMovies());
			            	
			            	// A service playlist (mainPL set) stays current until MENU, so
			            	// time-based reselection is skipped while it plays.
			            	if (mainPL == null) {
			            		if (!PlayListHelper.isRelevantPL(currPL)) {
					                currPL = PlayListHelper.selectCurrentPL(playLists);
	                                currPL.resetNextTrackId();
	                                numRepeats = 0;
			            		}
		                    }
	                        
						
						  
			                log.info("Выбираю слледующий трек");
			                if (numRepeats < 1) {
			                	// Loops until some playlist yields a track. An empty default
			                	// playlist waits 30 s and reloads references. If reselection gives
			                	// the same playlist it waits 5 s, reloads and selects again, and
			                	// every retry restarts the chosen playlist from its first track.
			                	while (true) {
			                		currTrack = PlayListHelper.selectCurrentTrack(currPL);
			                		if (currTrack != null) {
			                			break;
			                		} else {
			                			if(currPL.isDefaultPL()) {
			                				log.info("В текущий момент нет ни одной рекламной компании, а стандартный плейлист пуст. Спим 30 секунд..");
			                				
			                				ThreadUtil.sleep(30000);
			                				
			                				log.debug("Проверка справочников на обновление");
			    	    					initMovies(rm.getMovies());
			    	    				}
				            		PlayList p = PlayListHelper.selectCurrentPL(playLists);
				            		if (p.equals(currPL)) {
				            			ThreadUtil.sleep(5000);
				            			log.debug("Проверка справочников на обновление");
				    					initMovies(rm.getMovies());
				            			currPL = PlayListHelper.selectCurrentPL(playLists);
				            		} else {
				            			currPL = p;
				            		}
				            		currPL.resetNextTrackId();
			                		}
			                	} 
			                	// E.g. a track with 3 repeats is sent three times, each ENDPLAY
			                	// taking one off.
			                	numRepeats = currTrack.getNumRepeats();
			                } 
			                
	                        
			                log.info("Передаю на воспроизведение трек " + (currTrack.getFilePath()));
			                
	                        //передаем команду на воспроизведение нового трека
			                synchronized (this) {
			                objOut.writeInt(PLAY);
			                objOut.writeObject(currTrack);
			                objOut.flush();
			                }
	                        
	                        
	                        // Polls every 100 ms instead of blocking on readInt, so menu, service
	                        // and status requests are handled while a track plays.
	                        while (!Thread.currentThread().isInterrupted()) {
	                            //ждем ответа от плеера, что трек был проигран до конца
			                    if (objIn.available() > 0) {
			                            int res = objIn.readInt();
			                            
			                            if (res == ENDPLAY) {
			                                log.info("Трек воспроизведен");
					 		    			// The statistic type depends on whether a service
					 		    			// playlist is active.
					 		    			if(mainPL == null){
						                        AppEnvironment.getInstance().addAdvEvent(currTrack.getId(), AdvStatisticType.MovieShowInMenu);
						                    } else {
						                        AppEnvironment.getInstance().addAdvEvent(currTrack.getId(), AdvStatisticType.MovieShowInService);
						                    }
			                                numRepeats--;
			                                break;
			                            } else if (res == ERROR) {
			                                log.error("Произошла ошибка при воспроизведении " + (currTrack.getFilePath()));
			                                res = ENDPLAY;
			                                numRepeats = 0;
			                                break;
			                            } else {
			                                log.error("Получен статус: " + res + ". Ожидался статус: " + ENDPLAY + " или " + ERROR);
			                                break;
			                            }
			                    } else {
			                        //если пришла команда перейти в меню
			                        if (stateFlag == MENU) {
			                                resetStateFlag(MENU);
			                                
			                                if (mainPL != null) {
			                                	AppEnvironment.getInstance().addAdvEvent(currTrack.getId(), AdvStatisticType.UncompletedMovieShow);
			                                	
			                                	log.info("Меняю текущий плейлист на основной");
			                                    currPL = mainPL;
			                                    // Steps the restored playlist's cursor back by one,
			                                    // wrapping from 0 to its last track.
			                                    currPL.decNextTrackId();
			                                    numRepeats = 0;
			                                    mainPL = null;
			                                    break;
			                                } 
			                        } else if (stateFlag == SERVICE) {
			                                resetStateFlag(SERVICE);
			                                // A null result leaves the current playlist and track
			                                // untouched.
			                                PlayList pl = PlayListHelper.buildServicePL(idService, currPL, log);
			                                
			                                if (pl != null) {
			                                	AppEnvironment.getInstance().addAdvEvent(currTrack.getId(), AdvStatisticType.UncompletedMovieShow);
			                                	
			                                	// mainPL is saved only on the first switch, so
			                                	// moving from one service to another still returns
			                                	// to the original playlist on MENU.
			                                	if (mainPL == null) {
			                                		mainPL = currPL;
			                                	}	
			                                	log.info("Меняю текущий плейлист на сервисный");
			                                    currPL = pl; 
			                                    numRepeats = 0;
			                                    break;
			                                }
			                        } else if (stateFlag == PAYMENT) {
			                            log.info("Функция показа специальных роликов не поддерживается");
			                            resetStateFlag(PAYMENT);
			                            
			                        } else if (stateFlag == GET_STATUS) {
			                        	log.debug("Запрашиваем статус плеера");
			                        	synchronized (this) {
			                        	objOut.writeInt(GET_STATUS);
			                        	objOut.flush();
			                        	}
			                            playerStatus = objIn.readInt();
			                            resetStateFlag(GET_STATUS);
			                        }
			                        
			                    }
			                    ThreadUtil.sleep(100);
		                    } //внутренний бесконечал
			            }
		                
	                    
	             } catch (IOException ex) {
	        	    	log.error(ex, ex);
	        	    } finally {
	        	    	log.debug("finally");
	        	    	try {
	        	    		// EXIT and close are in separate try blocks, so the socket is still
	        	    		// closed when writing EXIT fails, e.g. when objOut was never created.
	        	    		synchronized (this) {
	        	    		objOut.writeInt(EXIT);
	                        objOut.flush();
	        	    		}
						} catch (Exception ex) {
		        	        log.error(ex, ex);
						}
						try {
	        	    		
							s.close();
						} catch (Exception ex) {
		        	        log.error(ex, ex);
						}
	        	    	
	        	    }
			    
			    } // внешний wilte(true)

    	} catch (Exception ex) {
    		log.error(ex, ex);
    	}
    }
    
    /**
     * Called from another thread; holds the same lock as run's writes so the EXIT code is not
     * interleaved with a PLAY or GET_STATUS message.
     */
    public void onExit() {
    	if (isConnected()) {
    		log.debug("isConnected = true");
    		try {
    			synchronized (this) {
    			if (objOut  != null) {
    				log.debug("create objOut");
		    		objOut.writeInt(EXIT);
		    		log.debug("write EXIT to objOut");
		    		objOut.flush();
		    		log.debug("flush objOut");
		    	}
    			}
    		} catch (IOException ex) {
    			log.error(ex, ex);
    		}
	    } else {
	    	log.debug("isConnected = false");
	    }
    }
    
    //Попытка соединения с Player
    private void connectToPlayer() {
    	log.info("Устанавливаю соединение с плеером...");
    	String hostName = AppDefaults.getInstance().getStringValue(PLAYER_HOST_NAME, "127.0.0.1");
    	int port = AppDefaults.getInstance().getIntegerValue(PLAYER_PORT, SOCKET_PORT);
    	
    	log.debug("Hostname: "+hostName+", port: "+port);
    	
		while (!Thread.currentThread().isInterrupted()) {
			// A fresh Socket is made for each attempt because a Socket whose connect failed is
			// closed and cannot be connected again. Each attempt times out after 10 s and is
			// followed by a 10 s pause.
			s = new Socket();
			try {
				s.connect(new InetSocketAddress(hostName, port), 10000);
				log.info("Соединение установлено");
				
				return;
			} catch (IOException ex) { 
				log.info("Ожидаю открытия плеером порта " + port);
		        ThreadUtil.sleep(10000);         
	        }
		}
    }
    
    private synchronized void setStateFlag(int flag) {
    	stateFlag = flag;
    }
    
    private synchronized void resetStateFlag(int expected) {
    	// Clears only if the flag still holds the handled request, so a newer request set by
    	// another thread in between is kept.
    	if (stateFlag == expected) {
    		stateFlag = MANAGERPL;
    	}
    }
    
    private boolean isConnected() {
    	return ((s != null) && (s.isConnected()) && (!s.isClosed()));
    }
    
    //инициализация справочников
    private void initMovies(Movie[] movies) {
        boolean updateFlag = true;

        //Проверим на обновление        
        
        if (this.movies != null) {
        	if (this.movies == movies) {
        		log.info("Обновлений нет");
        		updateFlag =  false;
        	}
        }
            
        if (updateFlag) {
        	//обнуляем на случай, если updatePLS не отработает
        	this.movies = null;
        	if (movies != null) {
        		if (movies.length == 1) {
        			if (movies[0].getBegin() == null) {
        				log.info("Обновлений нет");
        			} else {
	        			log.info("Обновление есть");
	        			this.movies = movies;
        			}
        		} else {
        			log.info("Обновление есть");
        			this.movies = movies;
        		}
        	}
        	
        	ArrayList<PlayList> pl = playLists;
        	
        	playLists = updatePLS();
        	
        	if (pl != null) {
        		if (!pl.equals(playLists)) {
        			currPL = null;
        		}
        	}
        }
    }
    
    //обновление плейлистов и времени для резервного в случае обновление справочников
    private ArrayList<PlayList> updatePLS() {
    	ArrayList<PlayList> pls = null;
    	
    	// With movies present, playlists are built and filled from them. Without movies, the old
    	// list is kept only when its default playlist equals a freshly created default; otherwise
    	// null is returned.
    	if (movies != null) {
	    	pls = PlayListHelper.createPlayLists(movies, log);
	        PlayListHelper.fillPlayLists(pls, movies, log);
    	} else if (playLists != null) {
    		if(PlayListHelper.getDefaultPL(playLists) != null) {
        		if (PlayListHelper.getDefaultPL(playLists).equals(PlayListHelper.createDefaultPL())) {
	    			return playLists;
	    		}
        	}
    	}
    	
    	return pls;
    }
    
    /**
     * Blocks the caller for up to five 1-second checks and returns -1 if run has not stored a
     * reply by then.
     */
    public int getStatus() throws InterruptedException {
    	playerStatus = -1;
    	setStateFlag(GET_STATUS);
    	//ждем 5 секунд
    	int i = 5;
    	while ((playerStatus < 0) && (i > 0)) {
    		ThreadUtil.sleep(1000);
    		i--;
    	}
    	return playerStatus;
    }

    //Обработчик перехода в меню
	@Override
	public void onChange(int moduleType) {
		// Any other module type leaves stateFlag unchanged.
		if (moduleType == 1) {
			setStateFlag(MENU);
			log.debug("Перешли в меню");
		//внесение наличных на ресерв
		} else if (moduleType == 3) {
			setStateFlag(PAYMENT);
			log.debug("Перешли на экран внесения средств");
		}
	}

	
	//обработчик перехода на сервис
	@Override
	public void onServiceIdChange(int idService) {
		// Stored before the flag is raised, so run reads the new id once it sees SERVICE.
		this.idService = idService;
		setStateFlag(SERVICE);
		log.debug("Перешли в сервис. idService=" + (idService));
	}

}
