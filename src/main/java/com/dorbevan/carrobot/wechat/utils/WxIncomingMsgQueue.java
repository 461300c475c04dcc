/*
 * Process-wide store of incoming chat messages, with one FIFO queue per sender user name held in a
 * ConcurrentHashMap. Producers call addIncomingMsg; consumers poll or peek a given user's queue,
 * or take the head of any non-empty queue with peekTopMsgInfo. Adding a message does not notify
 * anyone: callers call notifyListeners separately. Messages to be spoken again go in a separate
 * list. clear empties everything, including listeners, and drops the singleton, so the next
 * getInstance starts fresh.
 */
package com.dorbevan.carrobot.wechat.utils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class WxIncomingMsgQueue {
	
	private static WxIncomingMsgQueue instance;
    
    private Map<String, ConcurrentLinkedQueue<WeChatIncomingMsgInfo>> msgQueues;
    private List<WeChatIncomingMsgInfo> respeakMsgs;
    /**
     * A copy-on-write list, so notifyListeners iterates over a snapshot and listeners may register
     * or unregister during a callback.
     */
    private List<WxIncomingMsgListener> listeners;

    public WxIncomingMsgQueue() {
    	msgQueues = new ConcurrentHashMap<String, ConcurrentLinkedQueue<WeChatIncomingMsgInfo>>();
    	respeakMsgs = new ArrayList<WeChatIncomingMsgInfo>();
    	listeners = new CopyOnWriteArrayList<WxIncomingMsgListener>();
    }

    public synchronized static WxIncomingMsgQueue getInstance() {
        if (instance == null) {
        	instance = new WxIncomingMsgQueue();
        }
        return instance;
    }

	public void registerListener(WxIncomingMsgListener listener) {
		// Null listeners and listeners that are already registered are ignored.
		if ((listener != null) && !listeners.contains(listener)) {
			boolean ret = listeners.add(listener);
			AILog.i("WeChatIncomingMsgQueue", "registerWeChatIncomingMsgListener(), ret:" + ret + ", listener:" + listener);
		}
	}

	public void unregisterListener(WxIncomingMsgListener listener) {
		if ((listener != null) && listeners.contains(listener)) {
			boolean ret = listeners.remove(listener);
			AILog.i("WeChatIncomingMsgQueue", "unRegisterWeChatIncomingMsgListener(), ret:" + ret + ", listener:" + listener);
		}
	}

    /**
     * The sender's queue is created on its first message. The user name must be non-null, because
     * ConcurrentHashMap rejects null keys.
     */
    public void addIncomingMsg(WeChatIncomingMsgInfo msgInfo) {
    	ConcurrentLinkedQueue<WeChatIncomingMsgInfo> queue;
    	if (msgInfo != null) {
    		String userName = msgInfo.getUserName();
    		if (msgQueues.containsKey(userName)) {
    			queue = msgQueues.get(userName);
    		} else {
    			queue = new ConcurrentLinkedQueue<WeChatIncomingMsgInfo>();
        		msgQueues.put(userName, queue);
    		}
    		AILog.d("WeChatIncomingMsgQueue", "addIncomingMsgToQueue(), add msg ("+msgInfo+") to queue");
    		queue.add(msgInfo);
    	}
    }
    
    public void notifyListeners(WeChatIncomingMsgInfo msgInfo) {
		AILog.d("WeChatIncomingMsgQueue", "notify(), msgInfo:"+msgInfo);
		if (listeners != null) {
			for (WxIncomingMsgListener listener : listeners) {
				if (listener != null) {
					listener.onMessage(msgInfo);
				}
			}
		}
	}
	
	/**
	 * Removes the message by equals. The user's queue stays in the map even when it becomes empty;
	 * a missing message only logs a warning.
	 */
	public void rmIncomingMsg(WeChatIncomingMsgInfo msgInfo) {
		if (msgInfo != null) {
			String userName = msgInfo.getUserName();
			if (msgQueues.containsKey(userName)) {
				ConcurrentLinkedQueue<WeChatIncomingMsgInfo> queue = msgQueues.get(userName);
				if (queue.contains(msgInfo)) {
					queue.remove(msgInfo);
					AILog.d("WeChatIncomingMsgQueue", "rmIncomingMsgFromQueue(), remove msg ("+msgInfo+") from queue");
				} else {
					AILog.w("WeChatIncomingMsgQueue", "rmIncomingMsgFromQueue(), remove msg ("+msgInfo+") failed, not exist");
				}
			} else {
				AILog.w("WeChatIncomingMsgQueue", "rmIncomingMsgFromQueue(), remove msg ("+msgInfo+") failed, not exist");
			}
		}
	}

	/**
	 * Empties the user's queue but keeps its map entry, so getQueueSize then returns 0. A null
	 * name does nothing.
	 */
	public void clearQueue(String userName) {
		AILog.d("WeChatIncomingMsgQueue", "rmIncomingMsgFromQueueBatch()");
		if (userName != null) {
			if (msgQueues.containsKey(userName)) {
				msgQueues.get(userName).clear();
			} else {
				AILog.w("WeChatIncomingMsgQueue", "rmIncomingMsgSetFromQueue(), remove userId ("+userName+") failed, not exist");
				return;
			}
		}
	}
	
	/**
	 * Returns 0 for a user that has never had a message.
	 */
	public int getQueueSize(String userName) {
		if (msgQueues.containsKey(userName)) {
			ConcurrentLinkedQueue<WeChatIncomingMsgInfo> queue = msgQueues.get(userName);
			return queue.size();
		}
		return 0;
	}
	
	/**
	 * Removes and returns the head of the user's queue. Returns null for an unknown user or an
	 * empty queue.
	 */
	public WeChatIncomingMsgInfo pollMsgInfo(String userName) {
		WeChatIncomingMsgInfo msgInfo = null;
		if (msgQueues.containsKey(userName)) {
			ConcurrentLinkedQueue<WeChatIncomingMsgInfo> queue = msgQueues.get(userName);
			msgInfo = queue.poll();
			AILog.d("WeChatIncomingMsgQueue", "pollMsgInfo(), msgInfo:"+msgInfo +", size:"+queue.size());
		} else {
			AILog.w("WeChatIncomingMsgQueue", "pollMsgInfo(), userId ("+userName+") not exist.");
		}
		return msgInfo;
	}
	
	/**
	 * Same lookup as pollMsgInfo, but leaves the message in the queue.
	 */
	public WeChatIncomingMsgInfo peekMsgInfo(String userName) {
		WeChatIncomingMsgInfo msgInfo = null;
		if (msgQueues.containsKey(userName)) {
			ConcurrentLinkedQueue<WeChatIncomingMsgInfo> queue = msgQueues.get(userName);
			msgInfo = queue.peek();
			AILog.d("WeChatIncomingMsgQueue", "peekMsgInfo(), msgInfo:"+msgInfo +", size:"+queue.size());
		} else {
			AILog.w("WeChatIncomingMsgQueue", "peekMsgInfo(), userId ("+userName+") not exist.");
		}
		return msgInfo;
	}

	/**
	 * Returns the head of the first non-empty queue in the map's iteration order, which is not
	 * insertion order, so it is not necessarily the oldest message overall. The warning is logged
	 * only when every queue is empty.
	 */
	public WeChatIncomingMsgInfo peekTopMsgInfo() {
		if (!msgQueues.isEmpty()) {
			Collection<ConcurrentLinkedQueue<WeChatIncomingMsgInfo>> cols = msgQueues.values();
			for (ConcurrentLinkedQueue<WeChatIncomingMsgInfo> queue : cols) {
				if (queue != null) {
					if (queue.size() > 0) {
						return queue.peek();
					}
				}
			}
			AILog.w("WeChatIncomingMsgQueue", "peekTopMsgInfo(), peek top msg not exist.");
		}
		return null;
	}
	
	public void addRespeakMsg(WeChatIncomingMsgInfo msgInfo) {
		AILog.d("WeChatIncomingMsgQueue", "addRespeakMsg(), msg:"+msgInfo);
		respeakMsgs.add(msgInfo);
	}

	/**
	 * Returns the list itself, so callers see later additions and clears.
	 */
	public List<WeChatIncomingMsgInfo> getRespeakMsgQueue() {
		AILog.d("WeChatIncomingMsgQueue", "getRespeakMsgQueue(), list:"+respeakMsgs.size());
		return respeakMsgs;
	}

	public void clearRespeakMsg() {
		AILog.d("WeChatIncomingMsgQueue", "clearRespeakMsg()");
		respeakMsgs.clear();
	}
	
	/**
	 * Returns true only if at least one stored message reports isAudio(); non-audio entries alone
	 * give false.
	 */
	public boolean hasPendingRespeak() {
		for (WeChatIncomingMsgInfo msgInfo : respeakMsgs) {
			if (msgInfo.isAudio()) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Acts only while a singleton exists. Holders of this object keep an emptied queue with no
     * listeners.
     */
    public synchronized void clear() {
        if (instance != null) {
    		AILog.d("WeChatIncomingMsgQueue", "clear()");
        	msgQueues.clear();
        	respeakMsgs.clear();
        	listeners.clear();
            instance = null;
        }
    }

	public interface WxIncomingMsgListener {
		void onMessage(WeChatIncomingMsgInfo msgInfo);
	}

}
