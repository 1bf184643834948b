/*
 * Logs each removal from AsyncQueue's timeOutRoom. wasEvicted is true when the cache drops the key
 * for size or expiry, meaning no late reply came. Any other removal, such as insert's explicit
 * remove when a late reply arrives, is logged as an SAF target.
 */
package com.fenriria.core.queue;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import org.apache.log4j.Logger;

public class TimeoutListner<K,V> implements RemovalListener<K, V> {
	public void onRemoval(RemovalNotification<K, V> notification) {
		if(notification.wasEvicted()){
			Logger.getLogger("com.netstar.saf").debug(new StringBuilder("원격지 요청 Timeout 된 상태에서 또 대기했지만 또 다시 Timeout 되었습니다 : ( 키값은 ")
					.append("[").append(notification.getKey()).append("]) 이며 자동 제거 됩니다.").toString());
			
		} else {
				Logger.getLogger("com.netstar.saf").debug(new StringBuilder("원격지 요청 Timeout 된 상태에서 또 대기하여 수신받은 전문입니다 : ( 키값은 ")
				.append("[").append(notification.getKey()).append("]) 이며 SAF처리 대상입니다.").toString());
		}
	}
}
