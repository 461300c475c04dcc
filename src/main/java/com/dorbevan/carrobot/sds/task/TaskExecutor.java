/*
 * Runs tables of SDS tasks, where each table holds queues whose head tasks run side by side, and a
 * queue advances when its head reports completion through the shared listener. submitTaskTable
 * cancels the tasks finished since the last submit and strips ASR tasks from the running table. It
 * then either starts the new table at once or appends it to wait. Completion callbacks are posted
 * to the handler, where the finished task is moved to the pending queue, the next task in its
 * queue starts, and an emptied table gives way to the next listed one.
 */
package com.dorbevan.carrobot.sds.task;

import android.os.Handler;

import com.quavador.AIError;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class TaskExecutor {

    /**
     * Thread that every listener callback is posted to, so queue advancement, feedback and error
     * handling run there one at a time.
     */
    private Handler handler;
    /**
     * Table whose queues are executing, or null when none is; executeTaskTable is only given the
     * table at index 0 of taskTables.
     */
    private TaskTable runningTaskTable;
    /**
     * Tasks that reported completion since the last submit; submitTaskTable calls cancel on each
     * and then clears it.
     */
    private BlockingQueue<SdsTask> pendingTasks = new LinkedBlockingDeque<>();

    public TaskExecutor(Handler handler) {
        this.handler = handler;
    }

    /**
     * Tables in submission order, where index 0 is the running table or the next to run; guarded
     * by its own lock.
     */
    private List<TaskTable> taskTables = new LinkedList<>();

    private void addTaskTable(TaskTable taskTable, boolean execute) {
        AILog.d("TaskExecutor", "addTaskTable(), taskTable:" + taskTable + ", execute:" + execute + ", mRunningTaskTable:" + runningTaskTable);
        // Null or empty tables are dropped without changing the running table.
        if (taskTable == null || taskTable.isEmpty()) {
            return;
        }
        synchronized (taskTables) {
            taskTables.add(taskTable);
        }
        if (execute) {
            // Starts the first listed table, which is the new one only when no other table was
            // waiting in the list.
            TaskTable table = peekTaskTable();
            executeTaskTable(table);
        }
    }

    /**
     * 清除pending队列和ASR任务后提交新的任务表
     */
    public void submitTaskTable(TaskTable taskTable) {
        // Cancels tasks that completed since the last submit before the running table is touched.
        clearPendingTasks();
        // true when nothing was running or the running table was emptied. Otherwise the new
        // table only waits in the list.
        boolean execute = clearSomeTask();
        addTaskTable(taskTable, execute);
    }

    /**
     * 清除运行中任务表里的ASR任务
     *
     * @return 是否需要立即执行任务表
     */
    private boolean clearSomeTask() {
        AILog.d("TaskExecutor", "clearSomeTask()");
        // Stays true only when nothing was running, or when the running table ends up empty below.
        boolean execute = true;
        if (runningTaskTable != null) {
            execute = false;
            Iterator<Queue<SdsTask>> queueIterator = runningTaskTable.iterator();
            while (queueIterator.hasNext()) {
                Queue<SdsTask> tasks = queueIterator.next();
                Iterator<SdsTask> iterator = tasks.iterator();
                boolean headCancelled = false;
                if (iterator.hasNext()) {
                    SdsTask task = iterator.next();
                    if (task != null) {
                        AILog.d("TaskExecutor", "clearSomeTask(), running task:" + task, LogLevel.RELEASE);
                        if (SdsTask.isAsrType(task)) {
                            // The listener is removed before cancel, so any completion the task
                            // reports no longer reaches this executor.
                            task.setListener(null);
                            task.cancel();
                            iterator.remove();
                            headCancelled = true;
                        }
                    }
                }
                // ASR tasks further down the queue are removed without cancel, since only queue
                // heads are ever executed.
                while (iterator.hasNext()) {
                    SdsTask task = iterator.next();
                    if (task != null && SdsTask.isAsrType(task)) {
                        AILog.d("TaskExecutor", "clearSomeTask(), waiting task:" + task, LogLevel.RELEASE);
                        iterator.remove();
                    }
                }
                // An emptied queue is dropped; otherwise a cancelled head is replaced by starting
                // the new head at once. Example: queue [asr, tts] becomes [tts] and tts runs,
                // while queue [asr] is dropped.
                if (tasks.isEmpty()) {
                    queueIterator.remove();
                } else if (headCancelled && tasks.peek() != null) {
                    SdsTask next = tasks.peek();
                    next.setListener(taskListener);
                    next.execute();
                }
            }
            synchronized (taskTables) {
                // An emptied table leaves the list and is no longer the running table.
                if (runningTaskTable.isEmpty()) {
                    taskTables.remove(runningTaskTable);
                    runningTaskTable = null;
                    execute = true;
                }
            }
        }
        return execute;
    }

    /**
     * 将pending队列中任务停止，清空pending队列
     */
    private void clearPendingTasks() {
        for (SdsTask task : pendingTasks) {
            task.cancel();
        }
        pendingTasks.clear();
    }

    private void executeTaskTable(TaskTable taskTable) {
        AILog.d("TaskExecutor", "executeTaskTable(), taskTable:" + taskTable);
        // Passing null here clears the running table, which is how the executor goes idle after
        // the last table.
        if (taskTable == null || taskTable.isEmpty()) {
            AILog.w("TaskExecutor", "executeTaskTable(), Sds TaskTable is empty. No task to be executed");
            runningTaskTable = null;
            return;
        }
        runningTaskTable = taskTable;
        // The head of every queue is started; for example, a table with queues [tts] and [asr,
        // tip] starts tts and asr together, and tip waits for asr.
        for (Queue<SdsTask> tasks : taskTable) {
            SdsTask task = tasks.peek();
            if (task != null) {
                // The listener is set before execute because many tasks complete inside execute.
                // That completion is posted to the handler, so this loop is not changed while it
                // runs.
                task.setListener(taskListener);
                task.execute();
                AILog.i("TaskExecutor", "executeTaskTable(), " + task.getName() + " executed!");
            }
        }
    }

    /**
     * Runs on the handler's thread after fromTask completes. Only a queue whose head is fromTask
     * changes, so a completion from a task no longer at a head changes nothing.
     */
    private void peekNextTaskInQueueToExecute(SdsTask fromTask) {
        AILog.d("TaskExecutor", "peekNextTaskInQueueToExecute()");
        if (runningTaskTable == null) {
            return;
        }
        if (!runningTaskTable.isEmpty()) {
            Iterator<Queue<SdsTask>> iterator = runningTaskTable.iterator();
            while (iterator.hasNext()) {
                Queue<SdsTask> tasks = iterator.next();
                SdsTask peek = tasks.peek();
                if (peek == fromTask) {
                    // The finished task is kept so that the next submit calls cancel on it.
                    addPendingTask(fromTask);
                    AILog.i("TaskExecutor", "size = " + runningTaskTable.size() + ", " + pendingTasks.size() + ", name: " + fromTask.getName());
                    tasks.remove();
                    AILog.i("TaskExecutor", "taks remove ======== " + fromTask.getName());
                    if (!tasks.isEmpty()) {
                        SdsTask todoTask = tasks.peek();
                        if (todoTask != null) {
                            todoTask.setListener(taskListener);
                            todoTask.execute();
                            AILog.i("TaskExecutor", "peekNextTaskInQueueToExecute(), " + todoTask.getName() + " executed!");
                        } else {
                            AILog.w("TaskExecutor", "peekNextTaskInQueueToExecute(), todoTask is null");
                        }
                    } else {
                        // A queue with no tasks left is removed so that the table can become
                        // empty.
                        iterator.remove();
                    }
                }
            }
        }

        // Once the last queue is gone, index 0 is removed as the finished table and the next
        // listed table, if any, is started; with none left the running table becomes null.
        if (runningTaskTable.isEmpty()) {
            AILog.i("TaskExecutor", "peekNextTaskInQueueToExecute ========  clear");
            popTaskTable();
            TaskTable table = peekTaskTable();
            executeTaskTable(table);
        }
        AILog.i("TaskExecutor", "peekNextTaskInQueueToExecute ========  End");
    }

    private void addPendingTask(SdsTask task) {
        pendingTasks.add(task);
    }

    private TaskTable peekTaskTable() {
        AILog.d("TaskExecutor", "peekTaskTable(), nextTaskTable !");
        TaskTable nextTaskTable = null;
        synchronized (taskTables) {
            if (taskTables.size() > 0) {
                nextTaskTable = taskTables.get(0);
            }
        }
        return nextTaskTable;
    }

    /**
     * Removes the first table, which is the running one when called after its queues have emptied.
     */
    private TaskTable popTaskTable() {
        TaskTable taskTable = null;
        synchronized (taskTables) {
            if (taskTables.size() > 0) {
                taskTable = taskTables.remove(0);
            }
        }
        AILog.d("TaskExecutor", "popTaskTable(), taskTable:" + taskTable);
        return taskTable;
    }

    private TaskListener taskListener = new TaskListener() {
        @Override
        public void onTaskExecuteComplete(final SdsTask task) {
            AILog.d("TaskExecutor", "onTaskExecuteComplete(), [" + task.getName() + "] has been completly executed(" + task + ")");
            // Posted so that queue advancement runs on the handler's thread, after the current
            // execute has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    peekNextTaskInQueueToExecute(task);
                }
            });
        }

        @Override
        public void onTaskFeedback(final SdsTask task, final SdsMessage sdsMessage) {
            // Feedback goes to SdsBrain on the handler's thread and does not change any queue.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AILog.d("TaskExecutor", "Sds Task:" + task.getName() + " has received feedback:msgId=" + sdsMessage.getMsgId() + " data=" + sdsMessage.getData());
                    SdsBrain.getInstance().handleInput(sdsMessage);
                }
            });
        }

        /**
         * callback while executing TaskTable error
         */
        @Override
        public void onTaskExecuteError(SdsTask task, final AIError error) {
            // An error is only forwarded to SdsBrain; the task stays at its queue head and that
            // queue does not advance.
            AILog.e("TaskExecutor", "OnTaskExecuteListener An error:" + error.getError() + " occurred when execute task: " + task.getName());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SdsBrain.getInstance().handleError(error);
                }
            });
        }
    };

}
