/*
 * Sends app-layer packets to the Bluetooth handler and keeps track of those awaiting an answer
 * under a timeout. add arms the packet's timeout and tracks the packet only if a timeout was
 * armed, then wraps it in a transport and BLE write packet and enqueues it with the packet's
 * priority. receivedAnswer matches an answer by command and request ID, cancels that packet's
 * timer and drops it; clear cancels every timer at once.
 */
package ch.landerel.ccorebtlib;

import java.util.ArrayList;
import java.util.List;

class AppLayerPacketManager {
    private final BluetoothHandler bluetoothHandler;
    private final Logger logger = Logger.getDefault();
    private static final String TAG = "AppLayerPacketManager";
    /**
     * Holds only packets whose timeout was armed; packets sent without one are never found by
     * receivedAnswer.
     */
    private List<AppLayerPacket> executingAppLayerCmds = new ArrayList<>();

    AppLayerPacketManager(BluetoothHandler bluetoothHandler){
        this.bluetoothHandler = bluetoothHandler;
    }

    void add(AppLayerPacket pkg){
        if(pkg.startTimeOutHandler()){
            executingAppLayerCmds.add(pkg);
            logger.i(TAG, "Inc Executing AppLayer Commands waiting for Response with timeout: " + executingAppLayerCmds.size());
        }
        bluetoothHandler.enqueueBleLayerPacket(new BleLayerPacket(BleLayerPacket.Command.WRITE_TO_CCBT, new TransportLayerPacket(pkg, null), pkg.getAppLayerCommand()), pkg.isHighPriority());
    }


    void clear(){
        for (AppLayerPacket pkg:executingAppLayerCmds) {
            pkg.removeTimeoutHandler();
        }
        executingAppLayerCmds.clear();
        logger.i(TAG, "Clr Executing AppLayer Commands waiting for Response: " + executingAppLayerCmds.size());
    }

    /**
     * Matches only tracked packets whose request ID is null.
     */
    void receivedAnswer(AppLayerPacket.AppLayerCommand cmd) {
        receivedAnswer(cmd, null);
    }

    AppLayerPacket receivedAnswer(AppLayerPacket.AppLayerCommand cmd, byte[] requestID) {
        AppLayerPacket pktFound = null;

        for (AppLayerPacket pkt:this.executingAppLayerCmds) {
            // The first match in insertion order wins, so when two packets share a command and
            // request ID, the older one is answered first.
            if(pkt.getAppLayerCommand() == cmd && arrayEqual(requestID, pkt.getRequestID())){
                pktFound = pkt;
                break;
            }
        }
        if(pktFound!=null){
            pktFound.removeTimeoutHandler();
            this.executingAppLayerCmds.remove(pktFound);
            logger.i(TAG, "Dec Executing AppLayer Commands waiting for Response: " + executingAppLayerCmds.size());
        }
        else{
            logger.e(TAG, "Was not waiting for this command!!");
        }
        return pktFound;
    }

    private boolean arrayEqual(byte[] a1, byte[] a2){
        // Two nulls count as equal and a single null as unequal; otherwise lengths and bytes must
        // match, so {1,2} against {1,2,0} gives false.
        if((a1 == null && a2 == null) || (a1!=null && a2!=null)){
            if(a1 != null && a2 != null) {
                if (a1.length != a2.length)
                    return false;
                for (int i = 0; i < a1.length; i++) {
                    if (a1[i] != a2[i])
                        return false;
                }
                return true;
            }
            else{
                return true;
            }
        }
        return false;
    }
}
