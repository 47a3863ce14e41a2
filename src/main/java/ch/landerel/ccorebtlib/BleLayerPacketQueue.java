/*
 * Schedules outgoing BLE packets for one connection. Ordinary packets wait in a double-ended list,
 * while a READ_FROM_CCBT packet occupies one separate slot, so at most one read waits at a time.
 * add and reQueueActualCommand fill these stores, and getNextCommand drains them, alternating
 * between the slot and the list when both hold packets. Each add also wakes the attached
 * observers. When the remaining count is a nonzero multiple of ten after a dequeue,
 * showQueueLength measures throughput against static fields shared by all instances and broadcasts
 * a progress text locally.
 */
package ch.landerel.ccorebtlib;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

class BleLayerPacketQueue {

    private static final String TAG = "BleLayerPacketQueue";
    private final Context context;
    private final Logger logger = Logger.getDefault();
    /**
     * Ordinary packets in sending order; the front is taken next, and tryFirst packets and retries
     * are placed there.
     */
    private LinkedList<BleLayerPacket> bleQueue = new LinkedList<>();
    /**
     * Single slot for the waiting READ_FROM_CCBT packet, null when none waits; size counts it, but
     * the byte total in showQueueLength does not.
     */
    private BleLayerPacket readFromCCBT = null;

    private List<Observer> observers = new ArrayList<>();
    /**
     * Set after each list dequeue and cleared after each slot read, so getNextCommand alternates
     * between the two stores whenever both hold packets.
     */
    private boolean nextCmdRead = false;

    public BleLayerPacketQueue(Context context) {
        this.context = context;
    }

    void attach(Observer observer) {
        this.observers.add(observer);
    }

    /**
     * The call passes null for both arguments, so it signals only that the queue changed and
     * carries no packet.
     */
    private void notifyAllObservers(){
        for (Observer observer : observers) {
            logger.i(TAG, "Notify Observer...");
            observer.update(null, null);
        }
    }

    /**
     * The read command is looked up in its slot instead of the list, because add never puts it in
     * the list. Taking the monitor again from synchronized callers works because Java locks are
     * reentrant.
     */
    private Boolean bleQueueContainsCommand(BleLayerPacket.Command cmd) {
        Boolean contains = false;
        synchronized (this) {
            if(cmd != BleLayerPacket.Command.READ_FROM_CCBT) {
                for(BleLayerPacket blePkt : bleQueue) {
                    if(blePkt.command == cmd) {
                        contains = true;
                        break;
                    }
                }
            } else {
                if(readFromCCBT != null) {
                    contains = true;
                }
            }
        }
        return contains;
    }

    /**
     * A second READ_FROM_CCBT is dropped while one is waiting, yet observers are still notified.
     * Any other packet restarts the speed measurement, since a growing queue would make a size
     * difference no longer mean bytes sent.
     */
    synchronized void add(BleLayerPacket command, boolean tryFirst) {
        if(command.command != BleLayerPacket.Command.READ_FROM_CCBT) {
            BleLayerPacketQueue.lastShowTime = 0;
            if (tryFirst) {
                bleQueue.addFirst(command);
                logger.i(TAG, "Added ble cmd first. Queue length: " + this.size());
            } else {
                bleQueue.addLast(command);
                logger.i(TAG, "Added ble cmd last. Queue length: " + this.size());
            }
        } else {
            if(! this.bleQueueContainsCommand(BleLayerPacket.Command.READ_FROM_CCBT)) {
                readFromCCBT = command;
                logger.i(TAG, "Set readFromCCBT");
            } else {
                logger.i(TAG, "Not added ble cmd, readFromCCBT already set. Queue length: " + this.size());
            }
        }
        this.notifyAllObservers();
    }

    @Nullable
    synchronized BleLayerPacket getNextCommand() {
        if (this.readFromCCBT == null) {
            return getNextCommandFromQueue();
        } else if (this.bleQueue.isEmpty()){
            return getCommandRead();
        } else {
            if(this.nextCmdRead) {
                return getCommandRead();
            } else {
                return getNextCommandFromQueue();
            }
        }
    }

    private synchronized BleLayerPacket getCommandRead() {
        this.nextCmdRead = false;
        if (this.readFromCCBT != null) {
            BleLayerPacket readCommand = this.readFromCCBT;
            this.readFromCCBT = null;
            this.showQueueLength();
            return readCommand;
        } else {
            // Reaching empty resets the measurement so the next transfer starts with fresh timing.
            BleLayerPacketQueue.lastShowTime = 0;
            return null;
        }
    }

    private synchronized BleLayerPacket getNextCommandFromQueue() {
        this.nextCmdRead = true;
        if (! this.bleQueue.isEmpty()) {
            BleLayerPacket nextCommand = bleQueue.removeFirst();
            logger.i(TAG, "dequeue command from bleQueue. new size: " + this.size());
            this.showQueueLength();
            return nextCommand;
        } else {
            logger.i(TAG, "No more commands in BLE Queue.");
            BleLayerPacketQueue.lastShowTime = 0;
            return null;
        }
    }

    static long lastShowTime = 0;
    static int lastSize = 0;
    static String speed = "xx Bytes/s";

    private void showQueueLength(){
        // Runs only when the remaining count, read slot included, is a nonzero multiple of ten,
        // for instance at 30, 20 and 10.
        if(this.size() != 0 && this.size() % 10 == 0) {
            int sizeInBytes = 0;

            for(BleLayerPacket blePacket : bleQueue) {
                sizeInBytes += blePacket.getSize();
            }
            long now = InformationHandler.TimeNow();

            DecimalFormat df = new DecimalFormat("#.00");

            // The first report after a reset only records the baseline time and size and shows the
            // placeholder speed.
            if(BleLayerPacketQueue.lastShowTime == 0) {
                BleLayerPacketQueue.lastShowTime = now;
                BleLayerPacketQueue.lastSize = sizeInBytes;
                BleLayerPacketQueue.speed = "xx Bytes/s";
            } else if(BleLayerPacketQueue.lastSize != sizeInBytes) {
                int byteDiff = BleLayerPacketQueue.lastSize - sizeInBytes;
                long msDiff = now - BleLayerPacketQueue.lastShowTime;

                float bytePerSecond = byteDiff / (msDiff / 1000f);
                float bitPerSecond = bytePerSecond * 8;

                BleLayerPacketQueue.lastShowTime = now;
                BleLayerPacketQueue.lastSize = sizeInBytes;
                if(bytePerSecond > 1024*1024) {
                    BleLayerPacketQueue.speed = df.format(bytePerSecond / 1024 / 1024) + " MiBytes/s";
                } else if(bytePerSecond > 1024) {
                    BleLayerPacketQueue.speed = df.format(bytePerSecond / 1024) + " kiBytes/s";
                } else {
                    BleLayerPacketQueue.speed = df.format(bytePerSecond) + " Bytes/s";
                }
                if(bitPerSecond > 1024*1024) {
                    BleLayerPacketQueue.speed = BleLayerPacketQueue.speed + "\n" + df.format(bitPerSecond / 1024 / 1024) + " Mibits/s";
                } else if(bitPerSecond > 1024) {
                    BleLayerPacketQueue.speed = BleLayerPacketQueue.speed + "\n" + df.format(bitPerSecond / 1024) + " kibits/s";
                } else {
                    BleLayerPacketQueue.speed = BleLayerPacketQueue.speed + "\n" + df.format(bitPerSecond) + " bits/s";
                }

                int predictedTimeForTransfer = (int) (sizeInBytes / bytePerSecond);
                // Above 60 seconds the estimate becomes whole minutes by integer division, so 150
                // seconds shows as 2 minutes.
                if(predictedTimeForTransfer > 60) {
                    BleLayerPacketQueue.speed = BleLayerPacketQueue.speed + "\n" + predictedTimeForTransfer / 60 + " minutes remaining.";
                } else {
                    BleLayerPacketQueue.speed = BleLayerPacketQueue.speed + "\n" + predictedTimeForTransfer + " seconds remaining.";
                }
                BleLayerPacketQueue.speed = BleLayerPacketQueue.speed + "\n(1 Mi = 1024 ki)";
            }

            // The byte figure uses powers of 1024: MBytes above 1 MiB, kBytes above 1 KiB, plain
            // bytes otherwise; the speed text from above is appended.
            Intent i = new Intent("ch.landerel.carsharing.COMMAND_SHOW_TOAST");
            if(sizeInBytes > 1024*1024) {
                i.putExtra("ch.landerel.carsharing.EXTRA_STRING", this.size() + " more packets in queue.\n" + df.format((float) sizeInBytes / 1024 / 1024) + " MBytes in queue.\n" + BleLayerPacketQueue.speed);
            } else if(sizeInBytes > 1024) {
                i.putExtra("ch.landerel.carsharing.EXTRA_STRING", this.size() + " more packets in queue.\n" + df.format((float) sizeInBytes / 1024) + " kBytes in queue.\n" + BleLayerPacketQueue.speed);
            } else {
                i.putExtra("ch.landerel.carsharing.EXTRA_STRING", this.size() + " more packets in queue.\n" + sizeInBytes + " bytes in queue.\n" + BleLayerPacketQueue.speed);
            }
            this.broadcastUpdate(i);
        }
    }

    private void broadcastUpdate(final Intent intent) {
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Retries a packet by queuing a copy whose state is reset to NEW while command, UUID, payload,
     * transport packet and timeout are kept. Unlike add, observers are not notified, a null
     * argument is only logged, and a read is dropped if another already waits in the slot.
     */
    synchronized void reQueueActualCommand(BleLayerPacket command) {
        if(command == null) {
            logger.e(TAG, "Could not requeue actual cmd because its null!!");
        } else {
            BleLayerPacket copyCmd = new BleLayerPacket(command);
            if(copyCmd.command != BleLayerPacket.Command.READ_FROM_CCBT) {
                // As in add, the queue grows, so the speed measurement restarts.
                BleLayerPacketQueue.lastShowTime = 0;
                bleQueue.addFirst(copyCmd);
                logger.i(TAG, "Requed ble cmd first. Queue length: " + this.size());
            } else {
                if(! this.bleQueueContainsCommand(BleLayerPacket.Command.READ_FROM_CCBT)) {
                    readFromCCBT = copyCmd;
                    logger.i(TAG, "Set readFromCCBT");
                } else {
                    logger.i(TAG, "Not added ble cmd, readFromCCBT already set. Queue length: " + this.size());
                }
            }
        }
    }

    /**
     * Empties both stores but leaves nextCmdRead and the static speed fields as they are.
     */
    synchronized void clear() {
        bleQueue.clear();
        readFromCCBT = null;
    }

    /**
     * Counts the read slot as one extra packet, so two listed packets plus a waiting read give 3.
     */
    synchronized int size() {
        int realSize = 0;
        if (readFromCCBT == null) {
            realSize = bleQueue.size();
        } else {
            realSize = bleQueue.size() + 1;
        }
        return realSize;
    }

}
