/*
 * Pairs each outgoing PathwayMessage with its reply by the message's unique key.
 * preparingSessionWrite must run first: it opens a one-slot queue in waitingRoom and records the
 * sent message. select then returns a Future, run on the pool, that blocks on that slot, and
 * insert drops the reply into it. selectCommit closes the exchange, and on timeout moves the key
 * into timeOutRoom so a reply that arrives later goes to SAF handling instead of being dropped.
 */
package com.fenriria.core.queue;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.fenriria.booster.Pathway;
import com.fenriria.core.connector.Connector;
import com.fenriria.core.future.FutureTalker;
import com.fenriria.core.pmo.PathwayMessage;
import com.fenriria.sdk.concurrent.ThreadPoolExecutor;

import java.text.SimpleDateFormat;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/* PathwayMessage 비동기 처리를 위한 3개의 저장소
 * 1. waitingRoom : 응답 대기 queue (시간초과 없음)
 * 2. timeOutRoom : 타임아웃된 요청 키 (만료 시 자동 제거)
 * 3. writtenPathwayMessageCache : 송신한 메시지 기록
 */
public class AsyncQueue<K, V>{
	/**
	 * Holds pending keys only; a missing key means the reply was never requested or selectCommit
	 * already ran.
	 */
	private ConcurrentMap<K,Queue<V>> waitingRoom;
	/**
	 * Both static limits are read only in the constructor, so changing them affects only queues
	 * built afterwards; 60*60*12 gives 43200 seconds.
	 */
	public static int cacheMax = 5000;
	public static int cacheHoldOnSecTime = 60 * 60 * 12; //12시간 유지  
	protected SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
	private ThreadPoolExecutor threadPool  = new ThreadPoolExecutor("Pathway - AsyncQueue ThreadPoolExecutor",false );
	
	/**
	 * Its values are only the "Timeout" marker, and its removals are reported to TimeoutListner.
	 */
	Cache<K, V> timeOutRoom;
	/**
	 * Kept after a timeout so a late reply can still read the request's creation time, gcd and
	 * pcd.
	 */
	Cache<K, V> writtenPathwayMessageCache;
	
	public AsyncQueue() {
		this.waitingRoom = new ConcurrentHashMap<K, Queue<V>>();
		timeOutRoom = CacheBuilder.newBuilder()
			    .maximumSize(cacheMax)
			    .expireAfterWrite(cacheHoldOnSecTime, TimeUnit.SECONDS)
			    .removalListener(new TimeoutListner<K,V>())
				.build();
		
		writtenPathwayMessageCache = CacheBuilder.newBuilder()
			    .maximumSize(cacheMax)
			    .expireAfterWrite(cacheHoldOnSecTime, TimeUnit.SECONDS)
				.build();
	}
	
	public void preparingSessionWrite(PathwayMessage pMessage) {
		// With capacity one, a second add before the first reply is taken throws
		// IllegalStateException.
		waitingRoom.put((K) pMessage.getUniqueKey(), new ArrayBlockingQueue<V>(1) ); // 사이즈 1
		writtenPathwayMessageCache.put((K) pMessage.getUniqueKey(), (V) pMessage); 
	}
	
	public void insert(final Connector tcpClient, final String roomNumber, final PathwayMessage resultSet) {
		Queue<V> room;
		// timeout 방에 들었는지 확인
		if (timeOutRoom.asMap().containsKey(roomNumber)) {
			// Removing through asMap counts as an explicit removal, so TimeoutListner logs the key
			// as an SAF target rather than as evicted.
			timeOutRoom.asMap().remove(roomNumber);
			PathwayMessage oldPathwayMessage = (PathwayMessage) writtenPathwayMessageCache.asMap().get(roomNumber);
			PathwayMessage curPathwayMessage = resultSet;
			long requestTime = oldPathwayMessage.getCreatedTime();
			long replyTime = curPathwayMessage.getCreatedTime();
			// Example: a request at 10:00:00.000 and a reply at 10:00:03.250 give a gap of 3250,
			// formatted as "3250"; a gap of 42 becomes "0042".
			long gap = replyTime - requestTime;	
			String msg;
			synchronized (df) { // SimpleDateFormat is not thread-safe
				msg = new StringBuilder("요청시간 : ").append(df.format(requestTime))
						 .append(" 응답시간:").append(df.format(replyTime))
						 .append(" 경과시간(ms) : ").append(String.format("%04d",gap)).toString();
			}

			// 타임아웃 후 수신된 응답은 SAF 처리
			Pathway.getSPI().getIndexPSO().safExecute( new StringBuilder().append(oldPathwayMessage.getGcd()).append(":").append(oldPathwayMessage.getPcd()).toString(),
						curPathwayMessage);
			return;
		} else if((room = waitingRoom.get(roomNumber)) == null) {
			Logger.getLogger("com.netstar.core").error("원격지로 부터 요청되지 않은 데이타가 수신 되었습니다 ");
			return;
		}
		// Wakes the PollFuture blocked in take for this key.
		room.add((V) resultSet);
	}
	
	/**
	 * Returns null for an unregistered key; otherwise the Future completes with the reply once
	 * insert adds it.
	 */
	public Future<Object> select(K roomNumber,long timeout) throws InterruptedException {	
		Queue<V> queue = waitingRoom.get(roomNumber);
		if(queue==null){
			return null;
		}		
		FutureTalker<Object> futureTalker = new FutureTalker<Object>(new PollFuture(queue, timeout));
		threadPool.execute(futureTalker);
		return futureTalker;	
	}	
	
	public void selectCommit(K roomNumber,boolean timeout){	
		// The key enters timeOutRoom before it leaves waitingRoom, so a reply in between is found.
		if(timeout){
			Logger.getLogger("com.netstar.dump").debug("Timeout Room으로 삽입 키값은 "+roomNumber +" 입니다");
			// The request record stays in writtenPathwayMessageCache on this path, which insert
			// needs for a late reply.
			timeOutRoom.put(roomNumber, (V)"Timeout");
			Logger.getLogger("com.netstar.dump").debug("Timeout Room으로 삽입완료");
		} else {
			writtenPathwayMessageCache.asMap().remove(roomNumber); // 기록 삭제
		}
		waitingRoom.remove(roomNumber);
	}	
	
	public String getSendTraceNumber(K roomNumber) {
		PathwayMessage pw =  (PathwayMessage) writtenPathwayMessageCache.asMap().get(roomNumber);
		return pw.getTraceNumber();
	}
	
	public void clear(){
		waitingRoom.clear();
	}
	
	public class PollFuture implements Callable<Object> {
		long timeout;
		Queue<V> queue;
		public PollFuture(Queue<V> _queue,long _timeout){
			timeout = _timeout;
			queue = _queue;
		}

		public Object call() throws Exception {
			// timeout 값은 사용하지 않고 응답이 올 때까지 대기
			return ((ArrayBlockingQueue<V>)queue).take();
		}		
	}
	
}
