package ru.torteza.module.utils.managerpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Movie;

/**
 * Плейлисты рекламных роликов из справочника (Movie): резервный плейлист (default.mp4 из папки
 * роликов) и по плейлисту на каждый период показа (begin-end) роликов без привязки к услугам;
 * ролики с привязкой к услуге (sid или список services) идут в плейлист услуги.
 */
public class PlayListHelper {

    private PlayListHelper() {
    }

    /**
     * Резервный плейлист и пустые плейлисты периодов показа роликов.
     */
    public static ArrayList<PlayList> createPlayLists(Movie[] movies, Logger log) {
        ArrayList<PlayList> pls = new ArrayList<PlayList>();
        pls.add(createDefaultPL());
        for (Movie m : movies) {
            if (m.getBegin() == null || m.getEnd() == null || isServiceMovie(m)) {
                continue;
            }
            if (find(pls, m.getBegin(), m.getEnd()) == null) {
                pls.add(new PlayList(m.getBegin(), m.getEnd(), false));
            }
        }
        log.info("Плейлистов: " + pls.size());
        return pls;
    }

    /**
     * Раскладывает ролики по плейлистам их периодов; число повторов - вес ролика (не меньше 1).
     */
    public static void fillPlayLists(ArrayList<PlayList> pls, Movie[] movies, Logger log) {
        for (Movie m : movies) {
            if (m.getBegin() == null || m.getEnd() == null || isServiceMovie(m)) {
                continue;
            }
            PlayList pl = find(pls, m.getBegin(), m.getEnd());
            if (pl != null) {
                pl.addTrack(createTrack(m));
            }
        }
        for (PlayList pl : pls) {
            log.debug(pl);
        }
    }

    /**
     * Резервный плейлист: default.mp4 из папки роликов, если файл есть.
     */
    public static PlayList createDefaultPL() {
        PlayList pl = new PlayList(null, null, true);
        File f = new File(ManagerPL.TRACKS_DIR, ManagerPL.DEFAULT_TRACK_NAME);
        if (f.isFile()) {
            pl.addTrack(new Track(0, ManagerPL.TRACKS_DIR + "/" + ManagerPL.DEFAULT_TRACK_NAME, 1));
        }
        return pl;
    }

    public static PlayList getDefaultPL(ArrayList<PlayList> pls) {
        if (pls != null) {
            for (PlayList pl : pls) {
                if (pl.isDefaultPL()) {
                    return pl;
                }
            }
        }
        return null;
    }

    /**
     * Плейлист услуги из действующих сейчас роликов с ее id (sid или в списке services); null,
     * если таких нет.
     */
    public static PlayList buildServicePL(int idService, PlayList currPL, Logger log) {
        Movie[] movies = null;
        try {
            movies = ReferenceManager.getInstance().getMovies();
        } catch (Exception ex) {
            log.error(ex, ex);
        }
        if (movies == null) {
            return null;
        }
        Date now = new Date();
        PlayList pl = null;
        for (Movie m : movies) {
            if (!isForService(m, idService) || !isActive(m.getBegin(), m.getEnd(), now)) {
                continue;
            }
            if (pl == null) {
                pl = new PlayList(m.getBegin(), m.getEnd(), false);
            }
            pl.addTrack(createTrack(m));
        }
        log.info("Плейлист услуги " + idService + ": " + pl);
        return pl;
    }

    /**
     * Плейлист периода показа актуален, пока период идет; резервный - пока нет ни одного
     * действующего ролика без привязки к услугам.
     */
    public static boolean isRelevantPL(PlayList pl) {
        if (pl == null) {
            return false;
        }
        Date now = new Date();
        if (!pl.isDefaultPL()) {
            return isActive(pl.getdStart(), pl.getdEnd(), now);
        }
        try {
            Movie[] movies = ReferenceManager.getInstance().getMovies();
            if (movies != null) {
                for (Movie m : movies) {
                    if (!isServiceMovie(m) && m.getBegin() != null && m.getEnd() != null && isActive(m.getBegin(), m.getEnd(), now)) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.getLogger("adv").error(ex, ex);
        }
        return true;
    }

    /**
     * Первый плейлист, период которого идет сейчас, иначе резервный.
     */
    public static PlayList selectCurrentPL(ArrayList<PlayList> pls) {
        Date now = new Date();
        if (pls != null) {
            for (PlayList pl : pls) {
                if (!pl.isDefaultPL() && pl.size() > 0 && isActive(pl.getdStart(), pl.getdEnd(), now)) {
                    return pl;
                }
            }
        }
        PlayList def = getDefaultPL(pls);
        return def != null ? def : createDefaultPL();
    }

    /**
     * Следующий трек плейлиста по кругу; null, если плейлист пуст.
     */
    public static Track selectCurrentTrack(PlayList pl) {
        if (pl == null || pl.size() == 0) {
            return null;
        }
        return pl.getNextTrack();
    }

    private static Track createTrack(Movie m) {
        String name = m.getUrl() == null ? "" : new File(m.getUrl()).getName();
        return new Track(m.getId(), ManagerPL.TRACKS_DIR + "/" + name, Math.max(1, m.getWeight()));
    }

    private static PlayList find(ArrayList<PlayList> pls, Date begin, Date end) {
        for (PlayList pl : pls) {
            if (!pl.isDefaultPL() && begin.equals(pl.getdStart()) && end.equals(pl.getdEnd())) {
                return pl;
            }
        }
        return null;
    }

    private static boolean isServiceMovie(Movie m) {
        return m.getIdService() != null || (m.getServices() != null && !m.getServices().trim().isEmpty());
    }

    private static boolean isForService(Movie m, int idService) {
        if (m.getIdService() != null && m.getIdService() == idService) {
            return true;
        }
        if (m.getServices() != null) {
            for (String s : m.getServices().split(",")) {
                if (s.trim().equals(String.valueOf(idService))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isActive(Date begin, Date end, Date now) {
        return (begin == null || !now.before(begin)) && (end == null || !now.after(end));
    }
}
