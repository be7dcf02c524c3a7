/*
 * Hands screened (id, index) pairs to consumer threads through a bounded blocking queue. The first
 * pair is queued alone as a two-element array, and later pairs are packed into flat id, index
 * arrays of packageSize pairs. close flushes the partial pack and queues one empty poison array
 * per thread; any put after close throws IllegalStateException. screenedIDs records every accepted
 * id, for counting and duplicate checks.
 */
package beldetia.jchem.db;

import beldetia.common.util.IntVector;

import java.util.concurrent.ArrayBlockingQueue;

class ScreenedQueueHandler {

    private ArrayBlockingQueue<int[]> screenedQueue;

    private int candidatesSize;

    private int packageSize;

    private int threadNo;

    // Empty marker put into the queue once per thread on close
    private int[] poison = new int[0];

    private boolean closed = false;

    private int packLimit;

    private int packSizeCounter = 0;

    private boolean firstPhase = true;

    int[] screenedPack;

    private IntVector screenedIDs;

    ScreenedQueueHandler(int threadNo, int screenCandidatesSize, int packageSize) {
        this.candidatesSize = screenCandidatesSize;
        this.threadNo = threadNo;
        this.packageSize = packageSize;
        init();
    }
    private void init() {
        // Capacity is one slot per full package of candidates, plus one for the first single pair,
        // one for the final partial pack, and one for each poison marker. Example: 1000
        // candidates, packages of 100 and 4 threads give 10 + 1 + 1 + 4 = 16 slots. add throws
        // IllegalStateException if the queue is full.
        screenedQueue = new ArrayBlockingQueue<int[]>(
            candidatesSize / packageSize + 1 + 1 + threadNo);
        screenedIDs = new IntVector(packageSize);
        // Each pair takes two ints, so a pack of packageSize pairs holds 2 * packageSize entries.
        packLimit = 2 * packageSize;
        screenedPack = new int[packLimit]; 
    }

    void put(IntVector id, IntVector index, boolean checkDuplicates) {
        int size = getSize(id, index);
        for (int i = 0; i < size; i++) {
            put(id.get(i), index.get(i), checkDuplicates); 
        }
    }

    private int getSize(IntVector id, IntVector index) {
        int size = id.size();
        if (size != index.size()) {
            throw new IllegalArgumentException("ID vector and index vector has " +
                "different size.");
        }
        return size;
    }

    void put(int id, int index, boolean checkDuplicates) {
        if (closed) {
            throw new IllegalStateException("Screened queue is already closed!");
        }
        if (checkDuplicates) {
            // With checkDuplicates set, an id already accepted is dropped along with its index.
            if (screenedIDs.contains(id)) {
                return;
            }
        }
        if (firstPhase) {
            screenedQueue.add(new int[] {id, index});
            // With a packageSize of 1, firstPhase stays true, so every pair is queued on its own.
            if (1 < packageSize) {
                firstPhase = false;
                packSizeCounter = 0;
            }
        } else {
            // Packs are laid out as [id0, index0, id1, index1, ...] and are queued once full.
            screenedPack[packSizeCounter++] = id;
            screenedPack[packSizeCounter++] = index;
            if (packSizeCounter == packLimit) {
                screenedQueue.add(screenedPack);
                screenedPack = new int[packLimit];
                packSizeCounter = 0;
            }
        }
        screenedIDs.add(id);
    }

    void close() {
        if (!closed) {
            flush();
            for (int i = 0; i < threadNo; i++) {
                screenedQueue.add(poison);

            }
            candidatesSize = 0;
            closed = true;
        }
    }

    void flush() {
        if (packSizeCounter > 0) {
            // The partial pack is trimmed to its filled length, so a consumer can take the pair
            // count from the array length.
            int[] last = new int[packSizeCounter];
            System.arraycopy(screenedPack, 0, last, 0, packSizeCounter);
            screenedQueue.add(last);
            screenedPack = new int[packLimit];
            packSizeCounter = 0;
        }
    }

    int getScreenedCount() {
        return screenedIDs.size();
    }

    IntVector getScreenedIDs() {
        return screenedIDs;
    }

    ArrayBlockingQueue<int[]> getScreenedQueue() {
        return screenedQueue;
    }

    int[] getPoison() {
        return poison;
    }
}
