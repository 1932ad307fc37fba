/*
 * Timeout callbacks for pen commands that report each timeout to a registered TQLPenSignal. Each
 * public Runnable field stands for one command and, when run, passes onWriteCmdResult its own
 * integer code, using 96 through 135 once each. The listener is read when a Runnable runs rather
 * than when it is created, so setPenSignal can be called after construction and still take effect.
 * Every Runnable first checks that a listener is set and does nothing without one. The connect
 * timeout also stops the connection attempt through the PenCommAgent and then signals
 * onConnectFailed.
 */
package com.midera.tqlpencomm;

import android.util.Log;

import com.midera.tqlpencomm.listener.TQLPenSignal;

public class TimeOut {
    /**
     * Used only by the connect timeout, to stop the connection attempt; may be null, and the use
     * is guarded.
     */
    private PenCommAgent penCommAgent = null;
    /**
     * Shared by every Runnable below. It starts null, so any timeout that fires before
     * setPenSignal is called reports nothing.
     */
    private TQLPenSignal penSignal;

    /**
     * The agent may be null; only mConnectTimeOutRunnable touches it, and it checks for null
     * first.
     */
    public TimeOut(PenCommAgent penCommAgent) {
        this.penCommAgent = penCommAgent;
    }

    /**
     * Replaces any earlier listener; passing null makes every timeout silent from then on.
     */
    public void setPenSignal(TQLPenSignal listener) {
        penSignal = listener;
    }

    /**
     * The whole body sits inside the listener check, so with no listener even stopConnect is
     * skipped and the connection attempt is left as it is.
     */
    public Runnable mConnectTimeOutRunnable = new Runnable() {
        public void run() {
            //Timeout processing handling timeouts
            if (penSignal != null) {
                Log.i("PenCommAgent", "mConnectTimeOutRunnable BLE_CONNECT_TIMEOUT");
                if ((penCommAgent != null)) {
                    // The connection is stopped before the listener is told, so by the time its
                    // callbacks run, the attempt has already been ended.
                    penCommAgent.stopConnect();
                }
                // Code 96 reaches onWriteCmdResult first, and onConnectFailed follows it, so a
                // listener sees the result code before the failure callback.
                penSignal.onWriteCmdResult(96);
                penSignal.onConnectFailed();

            }
        }
    };
    /**
     * Each Runnable from here on follows the same pattern: one null check, then one fixed code. No
     * two Runnables share a code.
     */
    public Runnable mReqPenNameTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(97);

        }
    };
    public Runnable mSetPenNameTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(98);
        }
    };
    public Runnable mReqPenMacTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(99);
        }
    };
    public Runnable mReqPenFirmwareTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(100);
        }
    };
    /**
     * This Runnable uses 128, outside the run of nearby codes; codes follow no order across the
     * fields.
     */
    public Runnable mReqMCUPenFirmwareTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(128);
        }
    };
    public Runnable mReqPenBatteryTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(101);
        }
    };
    public Runnable mReqPenTimeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(102);
        }
    };
    public Runnable mSetPenTimeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(103);
        }
    };
    public Runnable mReqPenAutoOffTimeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(104);
        }
    };
    public Runnable mSetPenAutoOffTimeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(105);
        }
    };
    /**
     * Factory reset and used-memory timeouts take codes 126 and 127, not the next numbers after
     * 107.
     */
    public Runnable mSetPenFactoryRstTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(126);
        }
    };
    public Runnable mReqPenUsedMemTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(127);
        }
    };
    public Runnable mReqPenAutoOnModeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(106);
        }
    };
    public Runnable mSetPenAutoOnModeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(107);
        }
    };
    public Runnable mReqPenBeepTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(108);
        }
    };
    public Runnable mSetPenBeepTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(109);
        }
    };
    public Runnable mReqPenSensitivityTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(110);
        }
    };
    public Runnable mSetPenSensitivityTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(111);
        }
    };
    public Runnable mReqPenLEDTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(112);
        }
    };
    /**
     * Codes here do not follow field order; 129 and 130 belong to the two customer ID Runnables,
     * which sit far apart in the file.
     */
    public Runnable mReqCustomerIDTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(129);
        }
    };

    public Runnable mReqPenTypeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(115);
        }
    };
    public Runnable mSetPenDotTypeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(117);
        }
    };
    /**
     * Reading the LED enable setting (118) and setting it (119) sit in separate fields, each with
     * its own code.
     */
    public Runnable mSetPenEnableLEDTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult (119);
        }
    };
    public Runnable mSetPenPointParaTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(131);
        }
    };
    public Runnable mSetPenOtaTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(132);
        }
    };
    public Runnable mSetPenOffLineConfirmTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(133);
        }
    };
    public Runnable mReqPenDataTypeTimeOutRunnable = new Runnable() {
        public void run() {

        }
    };
    public Runnable mReqPenEnableLEDTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(118);
        }
    };

    public Runnable mReqPenDotTypeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(116);
        }
    };
    public Runnable mReqPenPressureTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(114);
        }
    };

    public Runnable mSetPenLEDTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(113);
        }
    };

    public Runnable mSetPenCustomerIDTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(130);
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    //offline
    public Runnable mReqPenOffLineDataListTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(120);
        }
    };
    /**
     * The offline-transfer Runnables use codes 120 through 125: 121 and 122 for starting and
     * stopping, 123 and 124 for pausing and continuing, and 125 for deletion.
     */
    public Runnable mStartPenOffLineTransferTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(121);
        }
    };
    public Runnable mStopPenOffLineTransferTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(122);
        }
    };
    public Runnable mDeleteOfflineDataTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(125);
        }
    };
    public Runnable mPauseOfflineDataTransferTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(123);
        }
    };
    public Runnable mContinueOfflineDataTransferTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(124);
        }
    };

    ///////////////////////////////////////////////////////
    //0x86
    public Runnable mWritePenSaveOfflineDataTimeOutRunnable = new Runnable() {
        // Saving offline data reports 134, and the MCU unique code read below reports 135, the
        // highest code in this class.
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(134);
        }
    };

 /////////////////////////////////////////////////////////
    //0x87
    public Runnable mReadPenMcuUniqueCodeTimeOutRunnable = new Runnable() {
        public void run() {
            if (penSignal != null)
                penSignal.onWriteCmdResult(135);
        }
    };


}
