import java.io.IOException;

/**
 * Script interpreter that runs bytecode loaded from {@code .str} resources
 * (see {@link TextResource}) on a worker thread.
 *
 * <p>Each voice executes one entry point of a loaded script. When a voice
 * issues a command it is parked on a channel, with a copy of its
 * arguments, until {@link #resumeChannel} is called for that channel.
 */
public final class SoundSequencer implements Runnable {

    /**
     * Number of script slots. Sizes the {@link #voices} array.
     */
    public int voiceCount;

    /**
     * Loaded scripts, indexed 0..{@link #voiceCount}-1.
     * {@code null} slots are free; created by {@link #loadScript} and
     * released by {@link #releaseSlot}.
     */
    public TextResource[] voices;
    /** Number of voice slots. */
    private int channelCount = 255;

    /**
     * Per-voice state: {@code 0} = idle, {@code 1} = running,
     * {@code 2} = waiting on a spawned voice or a command channel.
     */
    private int[] voiceState;
    private int[] voiceOffset;
    private int[] voicePosition;
    private int[] voiceKind;
    private byte[] voiceBank;
    private int[] voiceLocals;
    private byte[] voiceTimer;
    private int[] stack;
    private int stackSize;
    /**
     * Number of command channels.
     */
    public int maxChannels = 255;
    public int[] channelState;
    public int[] channelCommand;
    private int[] channelVoice;
    private int[] channelSavedSize;
    private int[][] channelStack;
    public ScenePlayer host;
    public boolean stopWhenIdle = true;

    protected static String scriptDir = "/script/";
    protected static String scriptExt = ".str";

    private Thread thread;
    public boolean running = false;
    private static boolean busy = false;

    /**
     * Number of running voices; the worker thread waits while it is zero.
     */
    public static int activeCount = 0;

    /**
     * Channel whose saved arguments {@link #getLocal} and
     * {@link #getVoiceData} read.
     */
    public int currentChannel;

    /**
     * Overrides the script root directory and file extension.
     *
     * @param dir root directory such as {@code "/script/"}.
     * @param ext file extension such as {@code ".str"}.
     */
    public static void setScriptPaths(String dir, String ext) {
        // Fields are nulled before being set again; the result is just the new values.
        scriptDir = null;
        scriptExt = null;
        scriptDir = dir;
        scriptExt = ext;
    }

    /**
     * Stops the sequencer, clears every script slot and resets the
     * voice and channel tables.
     */
    public final synchronized void shutdown() {
        running = false;
        // Wakes the worker so it sees running false and returns from its wait.
        if (!stopWhenIdle) {
            notify();
        }
        int i;
        if (voices != null) {
            for (i = 0; i < voices.length; i++) {
                if (voices[i] != null) {
                    voices[i].release();
                    voices[i] = null;
                }
            }
            voices = null;
        }
        if (voiceState != null) {
            voiceState = null;
        }
        if (voiceOffset != null) {
            voiceOffset = null;
        }
        if (voicePosition != null) {
            voicePosition = null;
        }
        if (voiceKind != null) {
            voiceKind = null;
        }
        if (voiceLocals != null) {
            voiceLocals = null;
        }
        if (stack != null) {
            stack = null;
        }
        if (channelState != null) {
            channelState = null;
        }
        if (channelCommand != null) {
            channelCommand = null;
        }
        if (channelVoice != null) {
            channelVoice = null;
        }
        if (channelSavedSize != null) {
            channelSavedSize = null;
        }
        if (channelStack != null) {
            // Loops to maxChannels, which assumes channelStack has at least that many rows.
            for (i = 0; i < maxChannels; i++) {
                if (channelStack[i] != null) {
                    channelStack[i] = null;
                }
            }
            channelStack = null;
        }
        if (voiceTimer != null) {
            voiceTimer = null;
        }
        System.gc();
        activeCount = 0;
    }

    /**
     * Constructs the sequencer with five script slots, five voices and five
     * channels and starts the worker thread.
     *
     * @param host         owning scene engine; receives {@code evaluate},
     *                     {@code applyCommand} and {@code executeCommand} calls.
     * @param _flag        unused.
     * @param _mapObjCount unused.
     * @param _voiceCount  unused.
     * @param _reserved    unused.
     */
    public SoundSequencer(ScenePlayer host, boolean _flag, int _mapObjCount, int _voiceCount, int _reserved) {
        // The constructor ignores its size arguments; five slots, voices and channels are fixed
        // here.
        voiceCount = 5;
        voices = new TextResource[voiceCount];

        channelCount = 5;
        maxChannels = 5;
        voiceState = new int[channelCount];
        voiceOffset = new int[channelCount];
        voicePosition = new int[channelCount];
        voiceKind = new int[channelCount];
        // Thirty local variables per voice, voice v using indices 30 times v to 30 times v plus
        // 29.
        voiceLocals = new int[channelCount * 30];
        voiceBank = new byte[channelCount];
        voiceTimer = new byte[channelCount];
        // Holds at most 25 arguments; a frame over 100 bytes makes readStackArgs throw.
        stack = new int[25];
        channelState = new int[maxChannels];
        channelCommand = new int[maxChannels];
        channelVoice = new int[maxChannels];
        channelSavedSize = new int[maxChannels];
        channelStack = new int[maxChannels][25];
        this.host = host;
        // Forced false so the worker always starts and waits rather than ending when idle.
        stopWhenIdle = false;
        if (!stopWhenIdle) {
            running = true;
            activeCount = 0;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Loads a script into a free slot. Already-loaded scripts are
     * no-op for repeated names.
     *
     * @throws IOException if the {@code .str} resource cannot be read.
     */
    public final void loadScript(String fileName, boolean flag) throws IOException {
        int slot;
        // Stops at the first free slot or a slot already holding the name, so a free slot before
        // an existing copy gets a second load. If every slot is full, the script is silently not
        // loaded.
        for (slot = 0; slot < voiceCount; slot++) {
            if (voices[slot] == null) {
                voices[slot] = new TextResource(fileName, false);
                break;
            }
            if (voices[slot].name.equals(fileName)) {
                break;
            }
        }
    }

    /**
     * Disposes the script in the slot and returns the slot to the free pool.
     */
    public final void releaseSlot(int slot) {
        // Throws if the slot is already empty.
        voices[slot].release();
        voices[slot] = null;
    }

    private synchronized void wakeThread() {
        if (!stopWhenIdle) {
            notify();
        }
    }

    /**
     * Frees every channel and voice and resets the active count, holding the lock as the worker
     * does while it scans the voices.
     */
    public final synchronized void reset() {
        int index;
        for (index = 0; index < maxChannels; index++) {
            // Zero volume marks a channel free, so this drops every parked command without
            // resuming its voice.
            if (channelState[index] != 0) {
                channelState[index] = 0;
            }
        }
        for (index = 0; index < channelCount; index++) {
            if (voiceState[index] != 0) {
                voiceState[index] = 0;
            }
        }
        activeCount = 0;
    }

    /**
     * Starts entry {@code entry} of the script in {@code voiceSlot} on the
     * first idle voice. {@code caller} is the voice to resume when it ends,
     * or {@code 300} for none. It holds the lock, as the worker does while it
     * scans the voices.
     */
    private synchronized void spawnVoice(int voiceSlot, int entry, int caller, boolean flag) {
        int i = 0;
        while (true) {
            // If no voice is idle, the spawn is dropped with no error and a calling voice stays
            // waiting.
            if (i >= channelCount) {
                break;
            }
            if (voiceState[i] == 0) {
                voiceOffset[i] = entry;
                voicePosition[i] = voices[voiceSlot].offsets[entry];
                voiceState[i] = 1;
                voiceBank[i] = (byte) voiceSlot;

                voiceTimer[i] = voices[voiceSlot].flags[entry];
                activeCount++;
                voiceKind[i] = caller;
                // Only top-level starts wake the thread; a sub-call is spawned from inside run,
                // which already holds the lock.
                if (caller == 300) {
                    wakeThread();
                }
                break;
            }
            i++;
        }
    }

    /**
     * Starts the entry with the given name (case-sensitive exact match) in
     * the first loaded script that has it.
     */
    public final void triggerEntry(String name) {
        int voiceIndex = -1;
        int slotIndex = -1;
        for (int slot = 0; slot < voiceCount; slot++) {
            if (voices[slot] != null) {
                TextResource script = voices[slot];
                int found = -1;
                for (int n = 0; n < script.names.length; n++) {
                    // The last script searched sets voiceIndex, but slotIndex is set only on a
                    // match, so both are checked.
                    if (name.equals(script.names[n])) {
                        found = n;
                        break;
                    }
                }
                voiceIndex = found;
                if (found != -1) {
                    slotIndex = slot;
                    break;
                }
            }
        }
        if (voiceIndex != -1 && slotIndex != -1) {
            spawnVoice(slotIndex, voiceIndex, 300, false);
        }
    }

    /**
     * Returns an arbitrary slot of the last parsed stack-args frame.
     * Out-of-range reads print the exception and return {@code 0}.
     */
    public final int getStackValue(int i) {
        int out = 0;
        try {
            out = stack[i];
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return out;
    }

    /**
     * Returns one saved argument of {@link #currentChannel}. Out-of-range
     * reads print the exception and return {@code 0}.
     */
    public final int getLocal(int i) {
        int value;
        value = 0;
        try {
            value = channelStack[currentChannel][i];
        } catch (Exception localException) {
            localException.printStackTrace();
            localException.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the table row, selected by saved argument {@code i}, of the
     * script that the voice on {@link #currentChannel} runs.
     */
    public final short[] getVoiceData(int i) {
        int index;
        byte bankIndex;

        index = getLocal(i);
        bankIndex = voiceBank[channelVoice[currentChannel]];
        return voices[bankIndex].table[index];
    }

    /**
     * The worker thread loop. For each running voice it executes opcodes
     * until the voice ends, waits or issues a command. When a voice's
     * stream ends (byte {@code -1}) the voice that spawned it, if any, is
     * resumed and the voice is freed. When no voice is active the thread
     * waits until it is woken.
     */
    public final synchronized void run() {
        int doneCopy;
        int script;
        try {
            while (running) {
                for (script = 0; script < channelCount; script++) {
                    // Only state 1 runs; the first two tests are already implied by the third.
                    if (voiceState[script] == 0 || voiceState[script] == 2 || voiceState[script] != 1) {
                        continue;
                    }
                    doneCopy = 0;
                    try {
                        while (true) {
                            int mainOpcode;
                            // A -1 byte ends the stream, so scripts should not use that byte as
                            // data before the end.
                            if ((mainOpcode = readByte(script)) == -1) {
                                if (voiceKind[script] != 300) {
                                    // Resumes the caller waiting on a sub-call; it counts as
                                    // active again before this voice is freed.
                                    voiceState[voiceKind[script]] = 1;
                                    activeCount++;
                                }
                                freeVoice(script);
                                break;
                            }
                            if (mainOpcode == 5) {
                                int subOpcode;
                                // Sub-opcode 21 yields: the voice stays running and continues on
                                // the next scan of the voices.
                                if ((subOpcode = readByte(script)) == 21) {
                                    break;
                                }
                                if (subOpcode == 20) {
                                    voiceTimer[script] = (byte) (voiceTimer[script] + 1);
                                    continue;
                                }
                                if (subOpcode == 19) {
                                    voicePosition[script] = readInt(script);
                                    continue;
                                }
                                if (subOpcode == 11) {
                                    byte varContext = readByte(script);
                                    byte varIndex = readByte(script);
                                    if (varContext == 1) {
                                        // Context 1 writes a variable shared by the whole script;
                                        // context 2 writes this voice's local. Other contexts read
                                        // nothing more, so the stream would be misread.
                                        voices[voiceBank[script]].ids[varIndex] = readValue(script);
                                    } else if (varContext == 2) {
                                        voiceLocals[varIndex + 30 * script] = readValue(script);
                                    }
                                    continue;
                                }
                                if (subOpcode == 18) {
                                    byte varContext = readByte(script);
                                    byte varIndex = readByte(script);
                                    // One byte is read and discarded between the variable index
                                    // and the argument frame.
                                    readByte(script);
                                    int evalResult = readStackArgs(script);
                                    if (varContext == 1) {
                                        voices[voiceBank[script]].ids[varIndex] = host.evaluate(evalResult);
                                    } else if (varContext == 2) {
                                        voiceLocals[varIndex + 30 * script] = host.evaluate(evalResult);
                                    }
                                    continue;
                                }
                                // Conditional jumps skip the target when the condition holds
                                if (subOpcode == 5) {
                                    // Jumps when the condition is false; when true, the jump
                                    // target is read and skipped.
                                    if (evalCondition(script)) {
                                        readInt(script);
                                    } else {
                                        voicePosition[script] = readInt(script);
                                    }
                                    continue;
                                } else if (subOpcode == 6) {
                                    voicePosition[script] = readInt(script);
                                    continue;
                                } else if (subOpcode == 7) {
                                    if (evalCondition(script)) {
                                        readInt(script);
                                    } else {
                                        voicePosition[script] = readInt(script);
                                    }
                                    continue;
                                } else if (subOpcode == 8) {
                                    voicePosition[script] = readInt(script);
                                    continue;
                                } else if (subOpcode == 9) {
                                    voicePosition[script] = readInt(script);
                                    continue;
                                } else if (subOpcode == 10) {
                                    // Call another entry of the same script and wait for it
                                    byte jumpSubTarget = readByte(script);
                                    // The caller waits in state 2 and leaves the active count
                                    // until the called entry ends.
                                    voiceState[script] = 2;
                                    activeCount--;
                                    spawnVoice(voiceBank[script], jumpSubTarget, script, false);
                                    break;
                                }
                                continue;
                            } else if (mainOpcode == 4) {
                                int commandValue;
                                if ((commandValue = readStackArgs(script)) < 0) {
                                    // Maps a negative signed byte into 0..255, e.g. -3 becomes
                                    // 253.
                                    commandValue += 256;
                                }
                                // doneCopy is set to 0 at the start of each voice run and nothing
                                // changes it, so commands always take the parking branch below.
                                if (doneCopy != 0) {
                                    for (int ch = 0; ch < maxChannels; ch++) {
                                        if (channelState[ch] == 0) {
                                            voiceState[script] = 2;
                                            channelVoice[ch] = script;
                                            channelCommand[ch] = commandValue;
                                            channelSavedSize[ch] = stackSize;
                                            for (int n = 0; n < stackSize; n++) {
                                                channelStack[ch][n] = stack[n];
                                            }

                                            int previousChannel = currentChannel;

                                            currentChannel = ch;
                                            if (!host.applyCommand(commandValue)) {
                                                host.executeCommand(commandValue);
                                            }
                                            voiceState[script] = 1;
                                            currentChannel = previousChannel;
                                            break;
                                        }
                                    }
                                } else {
                                    // Park the voice on a free channel until resumeChannel
                                    // With no free channel the voice is not parked but the loop
                                    // still stops, so it stays running and continues after the
                                    // command on the next scan.
                                    for (int ch = 0; ch < maxChannels; ch++) {
                                        if (channelState[ch] == 0) {
                                            voiceState[script] = 2;
                                            activeCount--;
                                            channelVoice[ch] = script;
                                            channelCommand[ch] = commandValue;
                                            channelSavedSize[ch] = stackSize;
                                            for (int n = 0; n < stackSize; n++) {
                                                channelStack[ch][n] = stack[n];
                                            }

                                            // Marks the channel busy until resumeChannel clears
                                            // it.
                                            channelState[ch] = 1;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception localException) {
                        localException.printStackTrace();
                        // A running voice that fails ends, rather than failing again on every scan.
                        if (voiceState[script] == 1) {
                            freeVoice(script);
                        }
                    }
                }
                // Wait releases the lock so spawnVoice, via wakeThread, and resumeChannel can
                // notify.
                if (activeCount == 0) {
                    if (stopWhenIdle) {
                        return;
                    }
                    try {
                        if (!running) {
                            return;
                        }

                        wait();
                    } catch (InterruptedException localInterruptedException) {
                    }
                }
            }
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
    }

    private void freeVoice(int i) {
        voiceState[i] = 0;
        activeCount--;
    }

    private int readValue(int voiceIndex) {
        byte kind = readByte(voiceIndex);
        int value = 0;

        // Kind 1 reads a script variable, 2 a voice local, 6 an inline four-byte value; any other
        // kind yields 0 and reads nothing more.
        if (kind == 1) {
            byte varIndex = readByte(voiceIndex);
            value = voices[voiceBank[voiceIndex]].ids[varIndex];
        } else if (kind == 2) {
            byte varIndex = readByte(voiceIndex);
            value = voiceLocals[varIndex + 30 * voiceIndex];
        } else if (kind == 6) {
            value = readInt(voiceIndex);
        }
        return value;
    }

    private boolean evalCondition(int voiceSlot) {
        boolean doJump = false;

        byte opcode = readByte(voiceSlot);
        int leftValue = readValue(voiceSlot);
        int rightValue = readValue(voiceSlot);

        switch (opcode) {
        case 16:
            doJump = leftValue == rightValue;
            break;
        case 17:
            doJump = leftValue != rightValue;
            break;
        case 12:
            doJump = leftValue > rightValue;
            break;
        case 13:
            doJump = leftValue < rightValue;
            break;
        case 15:
            doJump = leftValue <= rightValue;
            break;
        case 14:
            doJump = leftValue >= rightValue;
            break;
        default:
            doJump = false;
        }
        return doJump;
    }

    private int readStackArgs(int voiceSlot) {
        int executeType = 0;
        executeType = readByte(voiceSlot);
        // The length prefix is in bytes, four per argument, e.g. 12 gives 3 arguments.
        stackSize = readInt(voiceSlot) / 4;

        for (int i = 0; i < stackSize; i++) {
            stack[i] = readInt(voiceSlot);
        }
        return executeType;
    }

    private int readInt(int voiceSlot) {
        TextResource currentVoice = voices[voiceBank[voiceSlot]];
        int bytePos = voicePosition[voiceSlot];
        // Big-endian: bytes 00 00 01 02 give 258.
        int result = (currentVoice.data[bytePos] & 0xFF) << 24 |
                (currentVoice.data[bytePos + 1] & 0xFF) << 16 |
                (currentVoice.data[bytePos + 2] & 0xFF) << 8 |
                currentVoice.data[bytePos + 3] & 0xFF;

        voicePosition[voiceSlot] = voicePosition[voiceSlot] + 4;
        return result;
    }

    private byte readByte(int voiceSlot) {
        TextResource currentVoice = voices[voiceBank[voiceSlot]];
        int bytePos = voicePosition[voiceSlot];
        byte result = currentVoice.data[bytePos];
        voicePosition[voiceSlot] = voicePosition[voiceSlot] + 1;
        return result;
    }

    /**
     * Releases the voice parked on {@link #currentChannel} and frees its
     * script slot too, holding the lock as the worker does while it scans
     * the voices.
     */
    public final synchronized void stopCurrent() {
        int currentVoiceState;
        currentVoiceState = channelVoice[currentChannel];
        // Frees the whole script slot, which other voices of that script may still be reading.
        releaseSlot(voiceBank[currentVoiceState]);
        freeVoice(currentVoiceState);
    }

    /**
     * Frees {@code channelID}, resumes the voice parked on it (unless its
     * script has been released) and wakes the worker thread. It holds the
     * lock, as the worker does while it scans the voices.
     */
    public final synchronized void resumeChannel(int channelID) {
        int targetVoice;

        targetVoice = channelVoice[channelID];

        channelState[channelID] = 0;
        // If the script was released while the voice waited, it goes idle instead of running, yet
        // activeCount still rises.
        if (voices[voiceBank[targetVoice]] == null) {
                voiceState[targetVoice] = 0;

        } else {
                voiceState[targetVoice] = 1;
        }
        activeCount++;
        wakeThread();
    }
}
