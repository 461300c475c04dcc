/*
 * Normalises a batch of contact names in parallel by passing each one to NameParser and stripping
 * ';' from the output. Two entry points share state prepared by init.
 * getNameNormResult(Collection) splits the names into one slice per task, runs NameNormTask on a
 * fixed thread pool with one map per slice, then merges the maps.
 * getNameNormResultUseBlockingQueue streams names from one producer thread through a
 * LinkedBlockingQueue to several consumer threads, which append name/result pairs to a shared
 * list. Both block the caller on mSyncInteger, a countdown that each worker lowers through
 * onJobDone.
 */
package com.quavador.namenormal;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.nameparse.NameParser;
import com.dorbevan.aibase.common.AILog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactNameNormUtils {

    private static String TAG = ContactNameNormUtils.class.getName();

    /**
     * One ConcurrentHashMap per task, at the same index as its name slice in mNormListArray; init
     * rebuilds both on every batch call.
     */
    private CopyOnWriteArrayList<Map<String, String>> mNormMapList = null;
    /**
     * Name slices filled by splitNameNormList; slot i is processed by the NameNormTask whose
     * taskId is i + 1.
     */
    private CopyOnWriteArrayList<List<String>> mNormListArray = null;
    private ExecutorService mExecutorService = null;
    private static Set<String> singleLastnameSet = null;
    private static Set<String> doubleLastnameSet = null;
    //共享的姓名任务队列
    private BlockingQueue<String> sharedQueue;
    //表示通讯录名称队列是否为空
    private volatile boolean isNameQueueEmpty = false;

    /**
     * Upper bound of the middle core-count band in init, not a thread cap; the task count set by
     * init never exceeds EIGHT.
     */
    private static final int MAX_THREAD_NUM = 8;
    /**
     * Core count read once when the class loads; it picks the task-count band in init.
     */
    private static final int CPUNUM = DevUtils.getCPUNumCores();
    /**
     * Static countdown shared by every instance. init replaces it with the task count, each worker
     * lowers it through onJobDone, and the caller waits on its monitor until it reaches zero.
     */
    private static AtomicInteger mSyncInteger = null;

    /**
     * Batches of at most this many names get the smaller task count of their band.
     */
    private static final int CONTACT_NUM_THRESHOLD = 300;

    private static final int TWO = 2;
    private static final int FOUR = 4;
    private static final int EIGHT = 8;

    private static final boolean isBlockingQueue = false;
    private List<String> mNameNormResultList = null;

    /**
     * Keeps nothing; all working state is created lazily by init on the first batch call.
     */
    public ContactNameNormUtils(Context context) {
    }

    //基于阻塞队列的方法
    public List<String> getNameNormResultUseBlockingQueue(Collection<String> nameCollection) {

        // Null or empty input returns null rather than an empty list, and no threads are started.
        if (nameCollection == null || nameCollection.size() == 0) {
            return null;
        }

        AILog.d(TAG, "come into getNameNormResult nameList size is: " + nameCollection.size());
        // Sets mSyncInteger to the consumer count; for example, 100 names on a 4-core device give
        // 2 consumers.
        init(nameCollection.size());
        long start = System.currentTimeMillis();
        //创建任务队列的名称队列
        sharedQueue = new LinkedBlockingQueue<String>();
        // Reset before any consumer starts, so the consumers of this call keep polling until the
        // new producer has queued every name.
        isNameQueueEmpty = false;
        // Assigned before the consumers start, because they append to this field rather than to a
        // list passed to them.
        mNameNormResultList = Collections.synchronizedList(new ArrayList<String>());
        // The producer removes each name from nameCollection as it queues it, so the caller's
        // collection is empty afterwards and must support Iterator.remove.
        Thread mProduceNameQueueThread = new Thread(new NameQueueProducer(sharedQueue, nameCollection));
        mProduceNameQueueThread.start();

        int mTaskNum = 0;
        // The counter value is also the number of consumers; each consumer lowers it once after it
        // sees the producer finished and the queue empty.
        mTaskNum = mSyncInteger.get();
        for (int i = 0; i < mTaskNum; i++) {
            // Consumers run on new plain threads, not on mExecutorService, so clear() does not
            // stop them.
            Thread mProcessNameQueueThread = new Thread(new NameQueueConsumer(sharedQueue));
            AILog.d(TAG, " getNameNormResult new thread name is: " + mProcessNameQueueThread.getName());
            mProcessNameQueueThread.start();
        }
        AILog.d(TAG, "come into getNameNormResult nameList size is: " + nameCollection.size() + " and mTaskNum is: " + mTaskNum);

        //等待任务完成
        long beforeWaitT = System.currentTimeMillis();
        // The count is checked again under the lock because onJobDone lowers it outside the lock
        // but notifies inside. A count that reaches zero before wait() is seen here, and a notify
        // can only arrive after wait() has released the lock. An interrupt is printed and the wait
        // resumes.
        while (mSyncInteger.get() > 0) {
            synchronized (mSyncInteger) {
                if (mSyncInteger.get() > 0) {
                    try {
                        mSyncInteger.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        long afterWaitT = System.currentTimeMillis();
        AILog.d(TAG, "getNameNormResult afterwait-beforewait is: " + (afterWaitT - beforeWaitT));

        long current = System.currentTimeMillis();
        AILog.d(TAG, "before go out getNameNormResult1 mNormMap size is: " +
                " and " +
                "1208 end-start is: " + (current - start));

        AILog.d(TAG, "getNameNormResult mNameNormResultList: " + mNameNormResultList);
        // Holds pairs: original name, then its normalised form, e.g. [n1, r1, n2, r2]. Names with
        // an empty result are left out. A new list is created on each call and is not emptied
        // by clear().
        return mNameNormResultList;
    }

    //基于没有阻塞队列的方法
    public Map<String, String> getNameNormResult(Collection<String> nameCollection) {

        // Null or empty input returns null, as in the queue variant.
        Map<String, String> mNormMap = null;
        if (nameCollection == null || nameCollection.size() == 0) {
            return mNormMap;
        }

        long start = System.currentTimeMillis();
        init(nameCollection.size());
        int mTaskNum = 0;
        mTaskNum = mSyncInteger.get();

        mNormMap = new ConcurrentHashMap<String, String>();

        // Slices must be filled before any task is submitted, because each task reads its slice
        // once when it starts.
        splitNameNormList(nameCollection, mTaskNum);
        for (int i = 0; i < mTaskNum; i++) {
            // taskId is 1-based; NameNormTask turns it back into slice index i.
            int taskId = i + 1;
            mExecutorService.execute(new NameNormTask(taskId));
        }

        //等待任务完成
        long beforeWaitT = System.currentTimeMillis();
        while (mSyncInteger.get() > 0) {
            synchronized (mSyncInteger) {
                if (mSyncInteger.get() > 0) {
                    try {
                        mSyncInteger.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        long afterWaitT = System.currentTimeMillis();
        AILog.d(TAG, "getNameNormResult afterwait-beforewait is: " + (afterWaitT - beforeWaitT));

        //取出每个map的内容
        for (int i = 0; i < mTaskNum; i++) {
            Map<String, String> mTempNormMap = mNormMapList.get(i);

            mNormMap.putAll(mTempNormMap);
        }

        long current = System.currentTimeMillis();

        AILog.d(TAG, "before go out getNameNormResult mNormMap size is: " + mNormMap.size() +
                " and " +
                "end-start is: " + (current - start));
        return mNormMap;
    }

    //将姓名集合按任务数拆分
    private void splitNameNormList(Collection<String> nameCollection, int mTaskNum) {

        if (nameCollection == null || nameCollection.size() == 0) {
            return;
        }

        long starts = System.currentTimeMillis();
        int size = nameCollection.size();
        int begin = 0;
        Iterator<String> iterator = nameCollection.iterator();
        for (int i = 0; i < mTaskNum; i++) {
            // Slice i ends at (i + 1) * size / mTaskNum with integer division, so slice sizes
            // differ by at most one name and the last slice ends at size. For example, 10 names
            // over 4 tasks give bounds 2, 5, 7, 10 and slices of 2, 3, 2, 3 names, in iteration
            // order.
            while (iterator.hasNext() && begin < ((i + 1) * size / mTaskNum)) {
                String mName = iterator.next();
                mNormListArray.get(i).add(mName);
                begin++;
            }

        }

        long ends = System.currentTimeMillis();
        AILog.d(TAG, "splitNameNormList end-start: ".concat(String.valueOf(ends - starts)));
    }

    /**
     * 任务完成时计数减1，计数归零时唤醒等待的线程
     */
    private void onJobDone() {
        int nLeft = mSyncInteger.decrementAndGet();
        // Only the worker that brings the count to zero notifies; notify() wakes a single waiting
        // caller.
        if (nLeft == 0) {
            synchronized (mSyncInteger) {
                mSyncInteger.notify();
            }
        }
    }

    //生产者线程，负责读取名称生成队列
    private class NameQueueProducer implements Runnable {

        //定义所需的姓名队列
        private final BlockingQueue<String> queue;

        private final Collection<String> names;

        public NameQueueProducer(BlockingQueue<String> queue, Collection<String> names) {
            this.queue = queue;
            this.names = names;
        }

        @Override
        public void run() {
            long starts = System.currentTimeMillis();
            Iterator<String> iterator = names.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                // Null names are not queued but are still removed from the collection below.
                if (name != null) {
                    // If put is interrupted, that name is skipped and the loop goes on.
                    try {
                        queue.put(name);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                iterator.remove();

            }
            // Set only after every name has been offered, so a consumer that sees true together
            // with an empty queue knows no more names will come.
            isNameQueueEmpty = true;
            long ends = System.currentTimeMillis();
            AILog.d(TAG, "ProduceNameListQueue " + Thread.currentThread().getName() + " run and end-start is: " + (ends - starts)
                    + " isNameQueueEmpty: " + isNameQueueEmpty);
        }
    }

    //消费者，负责从队列中取数据，并执行姓名归一操作
    private class NameQueueConsumer implements Runnable {

        //定义所需的姓名队列
        private final BlockingQueue<String> queue;

        public NameQueueConsumer(BlockingQueue<String> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {

            long starts = System.currentTimeMillis();

            int count = 0;
            // Runs while the producer may still add names or items remain. poll() returns null when
            // no name arrives within 10 ms.
            while (!isNameQueueEmpty || !queue.isEmpty()) {
                // Counts loop passes, including polls that time out, not names processed.
                count++;

                try {
                    String name = queue.poll(10, TimeUnit.MILLISECONDS);
                    if (name == null) {
                        continue;
                    }
                    //使用标准的名字归一工具实现
                    String mStr = getNameNormResult(name);
                    // Names whose normalised form is empty are dropped and add nothing to the
                    // result list.
                    if (TextUtils.isEmpty(mStr)) {
                        continue;
                    }

                    // Locks the list across both adds so each name stays directly before its
                    // result even with several consumers; the synchronized wrapper alone guards
                    // each add separately.
                    synchronized (mNameNormResultList) {
                        mNameNormResultList.add(name);
                        mNameNormResultList.add(mStr);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            long ends = System.currentTimeMillis();
            AILog.d(TAG, "ProcessNameListQueue " + Thread.currentThread().getName() + " run and end-start is: " + (ends - starts) + " task count: " + count
                    + " isNameQueueEmpty: " + isNameQueueEmpty + " sharedNameQueue size: " + queue.size());

            // Each consumer that leaves the loop with the producer finished counts down once, and
            // the last one wakes the waiting caller.
            if (isNameQueueEmpty && queue.isEmpty()) {
                AILog.d(TAG, "ProcessNameListQueue " + "before onJobDone");
                onJobDone();
            }
        }
    }

    /***
     * 具体的姓名归一操作，这是任务工步1；
     */
    private class NameNormTask implements Runnable {

        int taskId;


        // constructor
        public NameNormTask(int nStepID) {
            taskId = nStepID;
        }

        @Override
        public void run() {

            long starts = System.currentTimeMillis();

            // Maps the 1-based taskId to its slice; the range 0..7 matches the largest task count,
            // EIGHT.
            int index = taskId - 1;

            if (index < 0 || index > 7) {
                return;
            }


            AILog.d(TAG, "NameNormRunnableTask " + "taskId: " + taskId +
                    " and current run thread is: " + Thread.currentThread().getName());

            // The slice and the map share an index, so each task writes only to its own map.
            List<String> mList = mNormListArray.get(index);

            Map<String, String> mNormMap = mNormMapList.get(index);

            if (mList == null || mNormMap == null) {
                return;
            }

            int size = 0;
            if (mList != null) {
                size = mList.size();
                for (int i = 0; i < size; i++) {
                    String mName = mList.get(i);
                    String mStr = getNameNormResult(mName);
                    if (TextUtils.isEmpty(mStr)) {
                        continue;
                    }

                    // Keyed by the original name, so a name repeated within the slice keeps the
                    // last result.
                    mNormMap.put(mName, mStr);
                }
            }

            long ends = System.currentTimeMillis();
            AILog.d(TAG, "NameNormRunnableTask " + Thread.currentThread().getName() + " run and end-start is: " + (ends - starts));

            // Counts down only after the whole slice is done, so the caller never merges partial
            // maps.
            onJobDone();
        }
    }

    /**
     * Returns the parser output with every ';' removed, e.g. "a;b" becomes "ab".
     */
    public String getNameNormResult(String name) {
        return NameParser.parser(name).replaceAll(";", "");
    }

    private void init(int size) {

        long starts = System.currentTimeMillis();

        // Created here only if absent; the queue path assigns a new list on each of its calls.
        if (mNameNormResultList == null) {
            mNameNormResultList = Collections.synchronizedList(new ArrayList<String>());
        }

        if (singleLastnameSet == null) {
            singleLastnameSet = new HashSet<String>();
        }

        if (doubleLastnameSet == null) {
            doubleLastnameSet = new HashSet<String>();
        }

        //根据cpu核数以及待分割并处理的列表个数来确定合适的线程池大小
        if (CPUNUM <= TWO) {
            if (size <= CONTACT_NUM_THRESHOLD) {
                mSyncInteger = new AtomicInteger(TWO);
            } else {
                mSyncInteger = new AtomicInteger(FOUR);
            }
        } else if (CPUNUM > TWO && CPUNUM < MAX_THREAD_NUM) {
            if (size <= CONTACT_NUM_THRESHOLD) {
                mSyncInteger = new AtomicInteger(TWO);
            } else {
                mSyncInteger = new AtomicInteger(FOUR);
            }
        } else {
            if (size <= CONTACT_NUM_THRESHOLD) {
                mSyncInteger = new AtomicInteger(FOUR);
            } else {
                mSyncInteger = new AtomicInteger(EIGHT);
            }
        }

        //创建姓名队列
        if (mNormListArray == null) {
            mNormListArray = new CopyOnWriteArrayList<List<String>>();
        }

        if (mNormMapList == null) {
            mNormMapList = new CopyOnWriteArrayList<Map<String, String>>();
        }

        // The pool is sized from this task count only when it is first created, and later calls
        // reuse it. For example, a pool of 2 threads runs 4 tasks two at a time.
        int mTaskNum = mSyncInteger.get();
        //初始化线程池
        if (mExecutorService == null)
            mExecutorService = Executors.newFixedThreadPool(mTaskNum);

        AILog.d(TAG, "init lisi mTaskNum: " + mTaskNum);

        // Replaces any earlier per-task lists with mTaskNum new list/map pairs, one per task.
        mNormListArray.clear();
        mNormMapList.clear();
        for (int i = 0; i < mTaskNum; i++) {
            // Thread-safe containers, since the calling thread fills the slices while worker
            // threads read them and write the maps.
            CopyOnWriteArrayList<String> mList = new CopyOnWriteArrayList<String>();

            ConcurrentHashMap<String, String> mNormMap = new ConcurrentHashMap<String, String>();

            mNormListArray.add(mList);
            mNormMapList.add(mNormMap);
        }

        long ends = System.currentTimeMillis();
        AILog.d(TAG, "init method process time start-begin:" + (ends - starts));
    }

    /**
     * Empties and drops the slices, maps and static surname sets and shuts down the pool, so the
     * next batch call rebuilds them through init.
     */
    public void clear() {
        if (null != mNormListArray) {
            for (List<String> list : mNormListArray) {
                if (list != null) {
                    list.clear();
                }
            }
            mNormListArray.clear();
			mNormListArray = null;
        }

        if (null != mNormMapList) {
            for (Map<String, String> map : mNormMapList) {
                if (map != null) {
                    map.clear();
                }
            }

            mNormMapList.clear();
			mNormMapList = null;
        }

        if (singleLastnameSet != null) {
			singleLastnameSet.removeAll(singleLastnameSet);
			singleLastnameSet = null;
        }

        if (doubleLastnameSet != null) {
			doubleLastnameSet.removeAll(doubleLastnameSet);
			doubleLastnameSet = null;
        }

        if (mExecutorService != null) {
			// shutdown() lets tasks already submitted finish but accepts no new ones; init creates
			// a new pool next time.
			mExecutorService.shutdown();
			mExecutorService = null;
        }


    }
}
