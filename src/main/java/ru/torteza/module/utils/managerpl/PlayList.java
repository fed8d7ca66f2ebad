/*
 * Holds an ordered list of tracks with a start and end date and a default flag, and hands tracks
 * out in round-robin order through a cursor. equals compares sizes, dates by value and how often
 * each track occurs, ignoring order. hashCode uses only the size and dates, so equal playlists
 * share a hash.
 */
package ru.torteza.module.utils.managerpl;

import java.util.ArrayList;
import java.util.Date;

public class PlayList {
	private boolean defaultPL; //признак резервного
	private ArrayList<Track> tracks; //массив треков
	private Date dStart; //дата начала блока
	private Date dEnd; //дата окончания блока
	private int nextTrackId; //индекс следующего трека
	
	public PlayList(Date dStart, Date dEnd, boolean defaultPL) {
		this.defaultPL = defaultPL;
		tracks = new ArrayList<Track>();
		this.dStart = dStart;
		this.dEnd = dEnd;
		nextTrackId = 0;
	}
	
	public boolean isDefaultPL() {
		return defaultPL;
	}	
	
	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<Track> tracks) {
		this.tracks = tracks;
	}


	public Date getdStart() {
		return dStart;
	}


	public void setdStart(Date dStart) {
		this.dStart = dStart;
	}


	public Date getdEnd() {
		return dEnd;
	}


	public void setdEnd(Date dEnd) {
		this.dEnd = dEnd;
	}


	public void addTrack(Track track) {
		tracks.add(track);
	}
	
	public void addTrack(int index, Track track) {
		tracks.add(index, track);
	}
	
	public int size(){
		return tracks.size();
	}
	
	/**
	 * The cursor wraps to 0 when past the end or negative, e.g. with 3 tracks and cursor 3 it
	 * returns track 0 and leaves the cursor at 1. On an empty list get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public Track getNextTrack() {
		if (nextTrackId >= tracks.size() || nextTrackId < 0) {
			nextTrackId = 0;
		}
		return tracks.get(nextTrackId++);
	}
	
	public void removeTrack(Track track) {
		tracks.remove(track);
	}
	
	public void removeTrack(int index) {
		tracks.remove(index);
	}

	
	public void resetNextTrackId() {
		nextTrackId = 0;
	}
	
	/**
	 * From 0 it wraps to the last index, e.g. 3 for four tracks; on an empty list it becomes -1,
	 * which getNextTrack resets to 0.
	 */
	public void decNextTrackId() {
		if (nextTrackId > 0) {
			nextTrackId--;
		} else {
			nextTrackId = tracks.size() - 1;
		}
	}
	
	
	@Override
	public String toString() {
		return "PlayList{" + "tracks=" + tracks + ", dStart=" + dStart + ", dEnd=" + dEnd + ", nextTrackId=" + nextTrackId + '}';
	}
	
    @Override
    public boolean equals(Object obj) {
    	if(obj == null) { 
    		return false;
    	}else{
    		if(getClass() != obj.getClass()){ 
    			return false;
    		}
    	} 
    	
    	PlayList pl = (PlayList) obj;
    	if(tracks.size() != pl.getTracks().size()){
    		return false;
    	} 
    	
    	// Dates are compared by value, so two playlists with equal start and end dates are equal
    	// even if they hold different Date objects.
    	if(!sameDate(dStart, pl.dStart) || !sameDate(dEnd, pl.dEnd)){
    		return false;
    	}
    	
    	// The first pass also compares how many times each track occurs, so [a, a, b] does not
    	// equal [a, b, b].
    	for (Track t : pl.getTracks()) {
    		if (countOf(pl.getTracks(), t) != countOf(getTracks(), t)) {
    			return false;
    		}
    		boolean isFind = false; 
    		for (Track tt : getTracks()) {
    			if(t.equals(tt)) {
    				isFind = true;
    				break;
    			}
    		}
    		if (!isFind) {
    			return false;
    		}
    	}
    	
    	// The second pass checks the other direction, that each of this playlist's tracks appears
    	// in the other one.
    	for (Track t : getTracks()) {
    		boolean isFind = false; 
    		for (Track tt : pl.getTracks()) {
    			if(t.equals(tt)) {
    				isFind = true;
    				break;
    			}
    		}
    		if (!isFind) {
    			return false;
    		}
    	}
    	
    	return true;
    }

    @Override
    public int hashCode() {
    	// Uses only values equals compares by value, and no track order, so equal playlists get
    	// equal hashes.
    	int result = tracks.size();
    	result = 31 * result + (dStart == null ? 0 : dStart.hashCode());
    	result = 31 * result + (dEnd == null ? 0 : dEnd.hashCode());
    	return result;
    }

    private static boolean sameDate(Date a, Date b) {
    	return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Counts matches with Track.equals, so equal but distinct Track objects are counted together.
     */
    private static int countOf(ArrayList<Track> list, Track t) {
    	int n = 0;
    	for (Track x : list) {
    		if (t.equals(x)) {
    			n++;
    		}
    	}
    	return n;
    }
}
