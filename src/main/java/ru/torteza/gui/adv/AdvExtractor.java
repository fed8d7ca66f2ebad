/*
 * Chooses the next advertising banner for an interface, a placement and an optional service id,
 * using playlists kept by one shared instance. extract looks up the playlist stored under the key
 * "iface_place_idService". If that playlist is missing or used up, getListByPlace filters the
 * banners from ReferenceManager and getPlaylist expands them by weight into a queue. extract
 * returns the head of the queue as an AdvDescription and removes it unless remove is false, so
 * repeated calls walk the queue and rebuild it once it is empty. Both extract methods are
 * synchronized because the playlist map is shared state.
 */
package ru.torteza.gui.adv;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Banner;
import ru.torteza.system.util.PathUtils;

public class AdvExtractor {
	
	private Logger log;
	
	private static AdvExtractor instance = new AdvExtractor();
	
	private boolean isVideoSupported;
	
	private Map<String, List<Banner>> playlists = new HashMap<String, List<Banner>>();
	
	private AdvExtractor(){
		log = Logger.getLogger("adv");
		log.setAdditivity(false);
		
		// Video counts as supported only if the vlcj player class loads. Any Throwable, including
		// a missing-class error, turns video off, and getListByPlace then skips video banners.
		try{
			Class.forName("uk.co.caprica.vlcj.player.MediaPlayer").getConstructors();
			isVideoSupported = true;
		}catch (Throwable e) {
			isVideoSupported = false;
		}
	}

	public static AdvExtractor getInstance() {
		return instance;
	}
	
	public synchronized AdvDescription extract(String inteface, String place, Integer idService) {
		return extract(inteface, place, idService, true);
	}

	public synchronized AdvDescription extract(String inteface, String place, Integer idService, boolean remove) {
		
		if(inteface == null || place == null)
			return null;

		// A null idService becomes "null" in the key, so it gets a playlist separate from each
		// numbered service.
		List<Banner> banners = playlists.get(inteface + "_" + place + "_" + idService);
		
		if(banners == null || banners.isEmpty()){
			banners = getPlaylist(getListByPlace(inteface, place, idService));
			// A null result is stored as well, and the check above treats it as empty, so the next
			// call rebuilds it.
			playlists.put(inteface + "_" + place + "_" + idService, banners);
		}
		
		if(banners == null || banners.isEmpty())
			return null;

		Banner banner = banners.get(0);
		
		if(remove)
			banners.remove(0);
		
		return getDescription(banner);
	}
	
	private static AdvDescription getDescription(Banner banner){
		AdvDescription description = new AdvDescription();
		description.setBanner(banner);
		
		// The type comes from the URL suffix, and image suffixes are checked before the video
		// flag. A video banner whose URL ends in ".png" is therefore typed as Image. An
		// unrecognised suffix returns null even though extract has already dequeued the banner.
		if(banner.getUrl().endsWith(".swf"))
			description.setContentType(ContentType.Flash);
		else if(banner.getUrl().endsWith(".png"))
			description.setContentType(ContentType.Image);
		else if(banner.getUrl().endsWith(".jpg"))
			description.setContentType(ContentType.Image);
		else if(banner.getUrl().endsWith(".jpeg"))
			description.setContentType(ContentType.Image);
		else if(banner.getUrl().endsWith(".gif"))
			description.setContentType(ContentType.Image);
		else if(banner.isVideo() || banner.getUrl().endsWith(".mpg"))
			description.setContentType(ContentType.Video);
		else
			return null;
		
		
		description.setPath(PathUtils.getAppHome() + File.separator + "banners" + File.separator + description.getBanner().getUrl());
		
		return description;
	}

	// Interleaves banners so that each appears as many times as its weight
	private List<Banner> getPlaylist(List<Banner> banners){
		
		if(banners == null || banners.isEmpty())
			return null;
		
		// This sort changes the list passed in, which is the new list from getListByPlace. Example
		// with sorted order A(2), B(1), C(3): the rounds give A B C, then A C, then C, so the
		// result is A B C A C C. A weight of 0 or less never appears.
		Collections.sort(banners, new BannerComparator());
		
		Map<Banner, Integer> map = new LinkedHashMap<Banner, Integer>();
		
		for(Banner banner:banners)
			map.put(banner, banner.getWeight());
		
		List<Banner> result = new LinkedList<Banner>();
		
		for(;;){
			
			boolean flag = false;
			
			for(Banner b:banners){
				int val = map.get(b);
				if(val > 0){
					flag = true;
					result.add(b);
					map.put(b, val - 1);
				}
			}
		
			// Stop once a full round has added nothing, which means every remaining count is 0 or
			// less.
			if(!flag)
				break;
		}
		return result;
	}
	
	private List<Banner> getListByPlace(String inteface, String place, Integer idService) {

		if(inteface == null || place == null)
			return null;

		Banner[] banners = null;
		
		try{
			banners = ReferenceManager.getInstance().getBanners();
		}catch (ReferenceException e) {
			log.error("Failed to load banners", e);
		}
		
		if(banners == null || banners.length == 0)
			return null;
		
		// A single banner with id 0 is treated the same as having no banners.
		if(banners.length == 1 && banners[0].getId() == 0)
			return null;

		// The first pass keeps only exclusive banners. If none match, the second pass repeats the
		// same filters without the exclusive check, so matching exclusive banners crowd out all
		// others.
		List<Banner> targets = new LinkedList<Banner>();
		
		for(Banner banner:banners){
			
			if(banner.isVideo() && !isVideoSupported)
				continue;
		
			if(inteface.equals(banner.getIface()) &&
					place.equals(banner.getPosition())){
				
				if(banner.getId() <= 0)
					continue;
				
				if(!banner.isExclusive())
					continue;
				
				Date now = new Date();
				
				// The begin time must be strictly before now and the end time strictly after now.
				if(banner.getBegin() != null && !now.after(banner.getBegin()))
					continue;
				
				if(banner.getEnd() != null && !now.before(banner.getEnd()))
					continue;
				
				// A comma list of services matches on any parsable entry; for example, "3, 7"
				// matches idService 7, and entries that don't parse are ignored. Without a list,
				// or with a null idService, a banner with no idService matches any request.
				if(idService != null && banner.getServices() != null && !banner.getServices().trim().isEmpty()){
					
					String[] split = banner.getServices().split(",");
					
					for(String num:split){
						try{
							if(idService.equals(Integer.parseInt(num.trim()))){
								targets.add(banner);
								break;
							}
						}catch (Exception e) {
						}
					}
				}else if(banner.getIdService() == null || banner.getIdService().equals(idService))
					targets.add(banner);
			}
		}
		
		if(targets.isEmpty()){
			for(Banner banner:banners){
				
				if(banner.isVideo() && !isVideoSupported)
					continue;
			
				if(inteface.equals(banner.getIface()) &&
						place.equals(banner.getPosition())){
					
					if(banner.getId() <= 0)
						continue;
					
					Date now = new Date();
					
					if(banner.getBegin() != null && !now.after(banner.getBegin()))
						continue;
					
					if(banner.getEnd() != null && !now.before(banner.getEnd()))
						continue;
					
					if(idService != null && banner.getServices() != null && !banner.getServices().trim().isEmpty()){
						
						String[] split = banner.getServices().split(",");
						
						for(String num:split){
							try{
								if(idService.equals(Integer.parseInt(num.trim()))){
									targets.add(banner);
									break;
								}
							}catch (Exception e) {
							}
						}
					}else if(banner.getIdService() == null || banner.getIdService().equals(idService))
						targets.add(banner);
				}
			}		
		}
		
		
		return targets;
	}
}
