/*
 * Sums elapsed nanoseconds for named timers grouped into levels that nest like a call stack, for
 * profiling one thread. enter pushes a level, creating it on first use, and starts the level's own
 * timer. start and stop then act on timers inside the innermost level. exit pops levels from the
 * named one inward and stops every timer in each popped level. Each timer keeps a start count, a
 * total and its longest interval with that interval's context until reset. The constructor enters
 * the root level, so getCurrentLevel has a level until the root itself is exited.
 */
package se.fennevik.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Hiearachical timer, meant for profiling in threads where blocks can be nested.
 * Not thread safe!
 */
public class HierarchicalTimer {

    /**
     * Every level ever entered, in creation order; it never shrinks, and index 0 is the root
     * entered by the constructor.
     */
    ArrayList<Level> levelList = new ArrayList<Level>();
    Map<String,Level> levelById = new HashMap<String, Level>();

    /**
     * Stack of currently entered levels with the innermost last; an id appears at most once
     * because enter first exits any earlier entry of that id.
     */
    ArrayList<Level> levelNestingList = new ArrayList<Level>(); // Keeps track of nesting

    /**
     * Demo: nests "loop 2" inside "loop 1", times block 2-1 each pass and block 2-2 only for
     * random values 5 to 9, which are passed as context, then prints the results.
     */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("hello world!");

        // Only to test...
        Random random = new Random();
        HierarchicalTimer ht = new HierarchicalTimer("foo");
        for (int i=0; i<10; i++) {
            ht.enter("loop 1");
            {
                for (int j=0; j<10; j++) {
                    ht.enter("loop 2");

                    ht.start("2-1");
                    Thread.sleep(10);
                    ht.stop("2-1");

                    int rand = random.nextInt(10);
                    if (rand >=5) {
                        ht.start("2-2",Integer.toString(rand));
                        Thread.sleep(10+rand);
                        ht.stop("2-2");
                    }
                }
                ht.exit("loop 2");
            }
        }
        ht.exit("loop 1");
        ht.exit("foo");
        ht.dump();

        // toString
        System.out.println("*** ht=" + ht);
    }

    public HierarchicalTimer(String id) {
        enter(id);
    }

    /**
     * Zeroes the counters of every timer but keeps all levels, timers and the current nesting.
     */
    public void reset() {
        for (int i=0; i<levelList.size(); i++) {
            levelList.get(i).reset();
        }
    }

    public final void enter(String id) {
        // Re-entering an id that is already on the stack first pops it and everything inside it,
        // stopping their timers, so the id is pushed again at the innermost position.
        exit(id);
        Level level = levelById.get(id);
        if (level==null) {
            level = new Level(id);
            levelById.put(id, level);
            levelList.add(level);
        }
        levelNestingList.add(level);
        // Started inside the level just pushed and under the same id, so on a level's first entry
        // this becomes its first timer and measures the whole nested block.
        start(id);
    }


    /**
     * Exit all until including id
     */
    public void exit(String id) {
        // From the matching id onward, that level and every deeper one is popped and its timers
        // stopped; i-- makes up for the shift after remove. An id not on the stack changes
        // nothing.
        boolean remove = false;
        for (int i=0; i<levelNestingList.size(); i++) {
            Level level = levelNestingList.get(i);
            if (level.id.equals(id)) {
                remove = true;
            }
            if (remove) {
                levelNestingList.remove(i);
                i--;
                level.stop();
            }
        }
    }

    /**
     * This is the top level total.
     *
     * @return total time of the first timer of the top level
     */
    public long getTotalTime() {
        // Nanoseconds of the root level's own timer, which is created by the constructor's enter.
        return levelList.get(0).timerList.get(0).total;
    }

    public long getTotalTime(String id) {
        final Level level = levelById.get(id);
        if (level==null) {
            return 0;
        }
        // Index 0 is the level's own timer, created by enter with the level's id.
        return level.timerList.get(0).total;
    }

    /**
     * Throws IndexOutOfBoundsException once every level, the root included, has been exited; start
     * and stop both go through here.
     */
    public Level getCurrentLevel() {
        return levelNestingList.get(levelNestingList.size() - 1);
    }

    public void start(String id) {
        getCurrentLevel().start(id);
    }

    public void start(String id, String context) {
        getCurrentLevel().start(id, context);
    }


    public void stop(String id) {
        getCurrentLevel().stop(id);
    }


    public void dump() {
        System.out.println(this);

        for (Level level : levelList) {
            for (Timer timer : level.timerList) {
                System.out.println(level.id + ":" + timer);
            }
        }

    }


    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("HierarchicalTimer").append("[");
        sb.append("levelList=");
        boolean insertSeparator = false;
        for (Level level: levelList) {
            if (insertSeparator) {
                sb.append(", ");
            }
            insertSeparator = true;
            sb.append(level.id);
        }
        sb.append(", levelNestingList=");
        insertSeparator = false;
        for (Level level: levelNestingList) {
            if (insertSeparator) {
                sb.append(", ");
            }
            insertSeparator = true;
            sb.append(level.id);
        }
        sb.append("]");

        insertSeparator = false;
        for (Level level: levelList) {
            if (insertSeparator) {
                sb.append(", ");
            }
            insertSeparator = true;
            sb.append(" Level").append("[");
            sb.append("id=").append(level.id);
            sb.append(", timerList=").append("[");
            boolean insertSeparator2 = false;
            for (Timer timer: level.timerList) {
                if (insertSeparator2) {
                    sb.append(", ");
                }
                insertSeparator2 = true;
                sb.append(timer);
            }
            sb.append("]]");
        }

        return sb.toString();
    }


    /**
     * Named group of timers: timerById finds a timer by id, and timerList keeps creation order for
     * output and for stopping or resetting all of them.
     */
    private static class Level {
        final String id;

        ArrayList<Timer> timerList = new ArrayList<Timer>();
        Map<String,Timer> timerById = new HashMap<String, Timer>();

        public Level(String id) {
            this.id = id;
        }


        public void start(String id) {
            start(id, "");
        }

        public void start(String id, String context) {

            Timer timer = getById(id, true);
            timer.start(context);
        }



        /**
         * With create false an unknown id gives null.
         */
        public Timer getById(String id, boolean create) {
            Timer timer = timerById.get(id);
            if (timer == null && create) {
                timer = new Timer(id);
                timerById.put(id, timer);
                timerList.add(timer);
            }
            return timer;
        }

        public void stop(String id) {
            Timer timer = timerById.get(id);
            if (timer != null) {
                timer.stop();
            }
        }

        /**
         * Stops every running timer in this level; exit calls this when it pops the level.
         */
        public void stop() {
            for (int i=0; i<timerList.size(); i++) {
                timerList.get(i).stop();
            }
        }

        public void reset() {
            for (int i=0; i<timerList.size(); i++) {
                timerList.get(i).reset();
            }
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Level").append("[");
            sb.append("id=").append(id);
            sb.append(", timerList=").append(timerList);
            sb.append(", timerById=").append(timerById);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Times repeated intervals with System.nanoTime; t0 is 0 whenever no interval is open, and
     * stop uses that to ignore an idle timer.
     */
    private static class Timer {
        final String id;
        int count;
        long t0;
        long t1;
        long max;
        long total;
        String context;
        String maxContext;

        public Timer(String id) {
            this.id = id;
            reset();
        }

        /**
         * context and maxContext are left as they are.
         */
        public final void reset() {
            this.count = 0;
            this.t0 = 0;
            this.t1 = 0;
            this.total = 0;
            this.max = 0;
        }

        public void start() {
            start("");
        }

        public void start(String context) {
            // Restarting a running timer first closes the open interval, so back-to-back starts
            // give separate intervals; count goes up on each start, not each stop.
            stop();
            this.context = context;
            this.t0 = System.nanoTime();
            this.count++;
        }

        public void stop() {
            if (this.t0 == 0) {
                return;
            }
            this.t1 = System.nanoTime();
            // Example: t0 1000 and t1 4000 give a diff of 3000 ns, which is added to total and
            // becomes max, along with this run's context, if it is longer than every earlier
            // interval.
            long diff = this.t1 - this.t0;
            if (diff > this.max) {
                this.max = diff;
                this.maxContext = this.context;
            }
            this.total += diff;
            this.t0 = 0;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Timer").append("[");
            sb.append("id=").append(id);
            sb.append(", count=").append(count);
            sb.append(", total=").append(TimeUtils.nsTwoDigitString(total));
            sb.append(", max=").append(TimeUtils.nsTwoDigitString(max));
            sb.append(", maxContext=").append(maxContext);
            sb.append("]");

            return sb.toString();
        }

    }
} // class
