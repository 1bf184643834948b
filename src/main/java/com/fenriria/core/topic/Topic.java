package com.fenriria.core.topic;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.fenriria.pathlog.CoreLog;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * @fname Topic
 * @brief Topic 캐쉬를 만들고 등록,삭제,조회를 ConcurrentMap 이용해 처리합니다.
 * @code 
 * Topic t = Topic.getInstance();
 * t.insert("jk", asId);
 * t.insert("cc", asId1);
 * t.printAllKey();
 * List<Long> topicList = t.select("jk");
 * @endcode
 */
public class Topic {

    private static Topic instance = null;
    private Cache<String, List<Long>> cache = null;

    /**
     * Topic 캐쉬를 생성합니다.
     * @param concurrencyLevel
     * @param maxSize
     * @throws java.io.IOException
     */
    private Topic(int concurrencyLevel, long maxSize) throws IOException {

        RemovalListener<String, List<Long>> removalListener = new RemovalListener<String, List<Long>>() {

            public void onRemoval(RemovalNotification<String, List<Long>> removal) {
                CoreLog.error("Topic 에서 제거(7 Days)됩니다 sessionKey --> " + removal.getKey()
                        + removal.getValue());
            }
        };
        this.cache = CacheBuilder.newBuilder().concurrencyLevel(concurrencyLevel)
                .maximumSize(maxSize).softValues().expireAfterWrite(7, TimeUnit.DAYS)
                .removalListener(removalListener).build();
    }

    public synchronized static Topic getInstance() {
        if (instance == null) {
            try {
                instance = new Topic(100, 1000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public List<Long> select(String topic) {
        return cache.asMap().get(topic);
    }

    public void printAllKey() {
        Set<String> keys = cache.asMap().keySet();
        for (String key : keys) {
            CoreLog.debug("Topic printAllkey : " + key);
        }
    }

    /**
     * Synchronized, so two sessions subscribing to a new topic share one list. The list is copied
     * on write, so NotifyTopicToExplorer can walk it while sessions come and go.
     */
    public synchronized void insert(String topic, Long sessionKey) {

        List<Long> member = select(topic);
        if (member != null) {
            member.add(sessionKey);
        } else {
            member = new CopyOnWriteArrayList<>();
            member.add(sessionKey);
            cache.put(topic, member);
        }
    }

    public boolean delete(String topic, Long sessionKey) {
        List<Long> member = select(topic);
        if (member != null) {
            member.remove(sessionKey);
            return true;
        }
        return false;
    }
}
