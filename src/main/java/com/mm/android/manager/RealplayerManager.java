/*
 * Keeps one process-wide table of 256 window slots, each holding a RealPlayer or null, plus a
 * queue of players that are waiting to be deleted. initPlayerItems rebuilds the table from a new
 * list of items. It reuses any player whose channel id already sits in a slot or in the queue,
 * queues and stops players that are no longer wanted, and creates players for the rest. The page
 * methods map a page of split slots onto views and pick a stream type for each. The per-slot
 * methods pass calls on to that slot's player. Every loop over or change to the queue's contents
 * here runs inside synchronized (deletePlayers); the slot table itself is not locked.
 */
package com.mm.android.manager;

import android.util.Log;
import android.view.View;

import com.mm.android.direct.db.Channel;
import com.mm.android.direct.lupuscamLite.UIUtility;

import java.util.ArrayList;
import java.util.List;

public class RealplayerManager {
	private static RealplayerManager realplayerManager;
	/**
	 * Slot table indexed by window position; it always holds WINDOWSNUM entries, and empty slots
	 * are null rather than removed.
	 */
	private ArrayList<RealPlayer> players;
	/**
	 * Scratch table used only inside initPlayerItems, where entry i holds the player chosen to be
	 * reused for new item i; it is reset to all nulls before that method returns.
	 */
	private ArrayList<RealPlayer> exsitPlayers;
	/**
	 * Players taken out of their slots and flagged needDelete; they stay here until a later call
	 * claims them back by channel id.
	 */
	private ArrayList<RealPlayer> deletePlayers;
	private IPlayerEventListenr playerEventListenr;
	private int talkIndex;

	/**
	 * Stream type forced for the 16-way and 9-way splits in startPlayPage.
	 */
	private final static int SUB_STREAM = 1;
	private final static int WINDOWSNUM = 256;
	private final static int SIXTEENMODE = 16;
	private final static int NINEMODE = 9;

	public RealplayerManager() {
		players = new ArrayList<RealPlayer>();
		exsitPlayers = new ArrayList<RealPlayer>();
		deletePlayers = new ArrayList<RealPlayer>();
		talkIndex = -1;
		// Both tables must be pre-filled with nulls, because every later write uses set(index,
		// ...), which throws on an empty ArrayList.
		initPlayer();
	}

	public RealPlayer getRealPlayer(int itemIndex) {
		if (UIUtility.checkIndex(itemIndex))
			return null;

		return players.get(itemIndex);
	}

	public void setEventListener(IPlayerEventListenr listener) {
		playerEventListenr = listener;
	}

	private void initPlayer() {
		for (int i = 0; i < WINDOWSNUM; i++) {
			players.add(null);
			exsitPlayers.add(null);
		}
	}

	/**
	 * Synchronized so that two threads making the first call at the same time still end up with
	 * one shared instance.
	 */
	public synchronized static RealplayerManager instance() {
		if (realplayerManager == null) {
			realplayerManager = new RealplayerManager();
		}
		return realplayerManager;
	}

	/**
	 * Precondition: playerItems must have at most WINDOWSNUM entries, because exsitPlayers.set(i,
	 * ...) is called for each item index.
	 */
	public void initPlayerItems(List<PlayerItem> playerItems) {
		int len = playerItems.size();
		int i, j;

		// First pass: for each new item, look for an active slot with the same channel id, detach
		// its view, renumber it to i and record it as reused; break keeps the first match only.
		// Example: slots [A ch5, B ch7] and items [ch7, ch9] give exsitPlayers[0] = B.
		for (i = 0; i < len; i++) {
			Channel newChannel = playerItems.get(i).getChannel();

			for (j = 0; j < WINDOWSNUM; j++) {
				if (players.get(j) != null) {
					Channel oldChannel = players.get(j).getPlayerItem()
							.getChannel();
					if (newChannel.getId() == oldChannel.getId()) {
						RealPlayer player = players.get(j);
						if (player.isAttachView()) {
							player.detachPlayView();
						}
						player.setItemIndex(i);
						exsitPlayers.set(i, player);
						break;
					}
				}
			}
		}

		// Second pass: queued players whose channel comes back are renumbered, unflagged and
		// marked as reused. They are gathered in removeTemp and removed only after the loop, so
		// the index-based loop is not disturbed.
		synchronized (deletePlayers) {
			int delLen = deletePlayers.size();
			ArrayList<RealPlayer> removeTemp = new ArrayList<RealPlayer>();

			for (i = 0; i < delLen; i++) {
				Channel deleteChannel = deletePlayers.get(i).getPlayerItem()
						.getChannel();
				for (j = 0; j < len; j++) {
					Channel newChannel = playerItems.get(j).getChannel();
					if(deleteChannel.getId() == newChannel.getId()) {
						RealPlayer realPlayer = deletePlayers.get(i); 
						realPlayer.setItemIndex(j);
						exsitPlayers.set(j, realPlayer);
						realPlayer.setNeedDelete(false);
						removeTemp.add(realPlayer);
						Log.d("RealplayerManager", "复用删除队列通道成功：" + realPlayer.getPlayerItem().getChannel().getNum());
					}
				}
			}
			
			deletePlayers.removeAll(removeTemp);
		}

		// Third pass: any active player not found in exsitPlayers (compared by identity) has its
		// slot cleared, is queued for deletion, has its recording stopped and its view detached,
		// and gets a stop request. In the example, A is queued here.
		for (i = 0; i < WINDOWSNUM; i++) {
			boolean reUse = false;
			RealPlayer player = players.get(i);
			if (player == null) {
				continue;
			}

			for (j = 0; j < WINDOWSNUM; j++) {
				if (player == exsitPlayers.get(j)) {
					reUse = true;
					break;
				}
			}

			if (!reUse) {
				synchronized (deletePlayers) {
					players.set(i, null);
					Log.d("RealplayerManager", "加入到删除队列：" + i);
					player.setNeedDelete(true);
					deletePlayers.add(player);
				}

				if (player.getPlayerItem().isRecording()) {
					player.getPlayerItem().setRecording(false);
					player.stopRecord();
				}

				if (player.isAttachView()) {
					player.detachPlayView();
				}

				player.requestStop();
			}
		}

		// Fourth pass: slots 0..len-1 take the reused player or a newly created and initialised
		// one with the current listener. In the example, slot 0 gets B and slot 1 gets a new
		// player for ch9.
		for (i = 0; i < len; i++) {
			RealPlayer player = exsitPlayers.get(i);

			if (player != null) {
				players.set(i, player);
				Log.d("RealplayerManager", "复用通道成功：" + player.getPlayerItem().getChannel().getNum());
			} else {
				RealPlayer realPlayer = new RealPlayer(playerItems.get(i), i);
				realPlayer.init();
				realPlayer.setPlayerEventListenr(playerEventListenr);
				players.set(i, realPlayer);
				Log.d("RealplayerManager", "创建新通道成功：" + realPlayer.getPlayerItem().getChannel().getNum());
			}
		}

		// Clears the scratch table for the next call and empties every slot past the new item
		// count.
		for (i = 0; i < WINDOWSNUM; i++) {
			exsitPlayers.set(i, null);
			if (i >= len)
				players.set(i, null);
		}
	}

	/**
	 * Each occupied slot goes through removeOneChannel; empty slots are skipped there.
	 */
	public void removeAllPlayers() {
		int i;
		for (i = 0; i < WINDOWSNUM; i++) {
			removeOneChannel(i);
		}
	}

	/**
	 * Returns the highest occupied index plus one, scanning down from the top, so empty slots
	 * below it still count. With only slots 0 and 5 filled it returns 6; with no slots filled it
	 * returns 0.
	 */
	public int getWindowsNum() {
		int i, windowsNum = 0;
		for (i = WINDOWSNUM - 1; i >= 0; i--) {
			if (players.get(i) != null) {
				windowsNum = i + 1;
				break;
			}
		}

		return windowsNum;
	}

	public boolean isRecording(int index) {
		if (UIUtility.checkIndex(index))
			return false;

		if (players.get(index) != null)
			return players.get(index).getPlayerItem().isRecording();

		return false;
	}

	public int getDeviceID(int index) {
		if (UIUtility.checkIndex(index))
			return -1;

		if (players.get(index) != null)
			return players.get(index).getPlayerItem().getChannel().getdId();

		return -1;
	}

	public PlayerItem getPlayerItem(int index) {
		if (UIUtility.checkIndex(index))
			return null;

		if (players.get(index) != null)
			return players.get(index).getPlayerItem();

		return null;
	}

	/**
	 * Page pageNum covers slots split*pageNum up to split*(pageNum+1) - 1, and slot i uses view i
	 * % split. Example: split 4, page 2 covers slots 8..11 and maps them to views 0..3. The loop
	 * stops once the views run out.
	 */
	public void startPlayPage(int split, int pageNum, List<View> views) {
		int start = split * pageNum;
		int end = split * (pageNum + 1);

		for (int i = start; i < end; i++) {
			int viewIndex = i % split;
			if (viewIndex >= views.size())
				break;

			RealPlayer realPlayer = players.get(i);
			if (realPlayer == null)
				continue;

			int newIndex = -1;
			// A recording channel keeps its current stream type. Otherwise the 16-way and 9-way
			// layouts use the sub stream, and any other layout uses the channel's own configured
			// type.
			if (realPlayer.getPlayerItem().isRecording()) {
				newIndex = realPlayer.getCurrentStreamType();
			} else {
				if (split == RealplayerManager.SIXTEENMODE
						|| split == RealplayerManager.NINEMODE) {
					newIndex = SUB_STREAM;
				} else {
					newIndex = realPlayer.getPlayerItem().getChannel()
							.getStreamType();
				}
			}

			realPlayer.setNewStreamType(newIndex);

			// Detaches first so that playOneChannel can attach the new view with the new stream
			// type.
			if (realPlayer.isAttachView()) {
				Log.d("RealplayerManager", "start detach view:" + i);
				realPlayer.detachPlayView();
				Log.d("RealplayerManager", "end detach view:" + i);
			}

			playOneChannel(i, views.get(viewIndex));
		}
	}

	public void stopPlayPage(int split, int pageNum) {
		int start = split * pageNum;
		int end = split * (pageNum + 1);

		for (int i = start; i < end; i++) {
			// Stops at the first index that UIUtility.checkIndex flags, instead of skipping it.
			if (UIUtility.checkIndex(i)) {
				break;
			}

			stopOneChannel(i);
		}
	}

	/**
	 * Prefers reviving a queued player for the same channel id over creating a new one. It returns
	 * right after remove(i), so the loop never goes on over the shortened list.
	 */
	public void addPlayerItem(PlayerItem item, int itemIndex) {
		Channel newChannel = item.getChannel();
		
		synchronized (deletePlayers) {
			for(int i=0; i<deletePlayers.size(); i++) {
				Channel deleteChannel = deletePlayers.get(i).getPlayerItem()
						.getChannel();
				if(deleteChannel.getId() == newChannel.getId()) {
					RealPlayer realPlayer = deletePlayers.get(i);
					realPlayer.setItemIndex(itemIndex);
					realPlayer.setNeedDelete(false);
					players.set(itemIndex, realPlayer);
					deletePlayers.remove(i);
					return ;
				}
			}
		}
		
		RealPlayer realPlayer = new RealPlayer(item, itemIndex);
		realPlayer.init();
		realPlayer.setPlayerEventListenr(playerEventListenr);
		players.set(itemIndex, realPlayer);
	}

	public void playOneChannel(int itemIndex, View view) {
		if (UIUtility.checkIndex(itemIndex)) {
			return;
		}

		RealPlayer realPlayer = players.get(itemIndex);
		// Does nothing if the slot is empty or no view is given; the view is attached before play
		// is requested.
		if (realPlayer != null && view != null) {
			realPlayer.attachPlayView(view);
			realPlayer.requestPlay();
		}
	}

	public void changeOneChannelType(int itemIndex, int subtype) {
		RealPlayer realPlayer = players.get(itemIndex);
		if (realPlayer != null) {
			realPlayer.setNewStreamType(subtype);
			if (realPlayer.isAttachView()) {
				Log.d("RealplayerManager", "start detach view:" + itemIndex);
				realPlayer.detachPlayView();
				Log.d("RealplayerManager", "end detach view:" + itemIndex);
			}

			// Re-attaches the player's own existing view after the detach, so the stream restarts
			// in place with the new type.
			realPlayer.attachPlayView(realPlayer.getPlayView());
			realPlayer.requestPlay();
		}
	}

	public void removeOneChannel(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			synchronized (deletePlayers) {
				deletePlayers.add(realPlayer);
				realPlayer.setNeedDelete(true);
				Log.d("RealplayerManager", "加入到删除队列：" + itemIndex);
			}

			// The recording flag is cleared before stopOneChannel because that method skips
			// requestStop while a channel is recording; without this step the queued player would
			// keep streaming.
			realPlayer.getPlayerItem().setRecording(false);
			stopOneChannel(itemIndex);

			players.set(itemIndex, null);
		}
	}

	public void stopOneChannel(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			if (realPlayer.isAttachView()) {
				Log.d("RealplayerManager", "start detach view:" + itemIndex);
				realPlayer.detachPlayView();
				Log.d("RealplayerManager", "end detach view:" + itemIndex);
			}

			// A recording channel only loses its view and keeps running, so the recording
			// continues off-screen.
			if (!realPlayer.getPlayerItem().isRecording()) {
				realPlayer.requestStop();
			}
		}
	}

	/**
	 * These forwarders return false when the slot is empty; otherwise they return the player's own
	 * result.
	 */
	public boolean snapShot(int itemIndex, String path) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return false;

		return realPlayer.snapShot(path);
	}

	public boolean openAudio(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return false;

		return realPlayer.openAudio();
	}

	public boolean closeAudio(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return false;

		return realPlayer.closeAudio();
	}

	public boolean startRecord(int itemIndex, String videoName) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return false;

		return realPlayer.startRecord(videoName);
	}

	public boolean stopRecord(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return false;

		return realPlayer.stopRecord();
	}

	/**
	 * The void forwarders below do nothing when the slot is empty.
	 */
	public void enableRender(int itemIndex, boolean bRender) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.enableRender(bRender);
		}
	}

	public void enableImageScale(int itemIndex, boolean isScale) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.enableImageScale(isScale);
		}
	}

	public void startEPTZ(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.startEPTZ();
		}
	}

	public void translate(int itemIndex, float x, float y) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.translate(x, y);
		}
	}

	public void scale(int itemIndex, float scale) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.scale(scale);
		}
	}

	public void stopEPTZ(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.stopEPTZ();
		}
	}

	public void setIdentity(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer != null) {
			realPlayer.setIdentity();
		}
	}

	/**
	 * Returns -1 for an empty slot, as do the two translate getters below.
	 */
	public float getScale(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return -1;

		return realPlayer.getScale();
	}

	public float getTranslateX(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return -1;

		return realPlayer.getTranslateX();
	}

	public float getTranslateY(int itemIndex) {
		RealPlayer realPlayer = players.get(itemIndex);

		if (realPlayer == null)
			return -1;

		return realPlayer.getTranslateY();
	}

	/**
	 * Returns the live queue object, which is also the lock that this class's synchronized blocks
	 * use.
	 */
	public ArrayList<RealPlayer> getDeletePlayers() {
		return deletePlayers;
	}

	/**
	 * Replaces the object that later synchronized (deletePlayers) blocks lock on.
	 */
	public void setDeletePlayers(ArrayList<RealPlayer> deletePlayers) {
		this.deletePlayers = deletePlayers;
	}

	/**
	 * Starts at -1 and is only stored and returned here.
	 */
	public int getTalkIndex() {
		return talkIndex;
	}

	public void setTalkIndex(int talkIndex) {
		this.talkIndex = talkIndex;
	}

	/**
	 * Searches the active slots and then the deletion queue, matching on the channel's dId, so
	 * players waiting for deletion are included in the result.
	 */
	public List<RealPlayer> getRealPlayersByDeviceId(int deviceId) {
		List<RealPlayer> realPlayers = new ArrayList<RealPlayer>();
		for (RealPlayer player : players) {
			if (player == null)
				continue;
			if (player.getPlayerItem().getChannel().getdId() == deviceId) {
				realPlayers.add(player);
			}
		}

		synchronized (deletePlayers) {
			for (RealPlayer player : deletePlayers) {
				if (player == null)
					continue;
				if (player.getPlayerItem().getChannel().getdId() == deviceId) {
					realPlayers.add(player);
				}
			}
		}

		return realPlayers;
	}

}
