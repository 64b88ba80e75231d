/*
 * Manages a small fixed set of loaded tasks and their progress. slotFlags holds a status per task
 * id: addTask sets 1 on load, matchTask only considers ids at status 2, markDone sets 3, and
 * finishTask moves 3 to 4 and frees the slot. tasks is indexed by slot, ids maps the first
 * activeCount active positions to task slots, and counts holds the remaining counts for each
 * active position. init must run first to allocate these arrays.
 */
import java.io.IOException;

/*
 * 任务管理器
 */
public final class TaskPool
{
    public static byte[] slotFlags;
    public static short count;
    /** 所有任务的列表 */
    public static ItemInfo[] tasks;
    public static int capacity;
    public static byte limit;
    public static short[] ids;
    public static short[][] counts;
    public static byte activeCount;
    
    private static boolean inRange(int value, int start, int end)
    {
        return value >= start && value < end;
    }
    
    /**
     * Joins two bytes with the low one first; for example, low 0x34 and high 0x12 give 0x1234. The
     * result is a short, so a high byte of 0x80 or more gives a negative value.
     */
    public static short combineBytes(byte low, byte high)
    {
        return (short)((low & 0xff) | ((high << 8) & 0xff00));
    }

    /**
     * The sizes are fixed here: 80 status flags, so task ids must be below 80, 2 task slots, and 2
     * active positions whose ids start at -1.
     */
    public static void init(int len1, int len2, int rewardMaxLen) throws IOException
    {
        count = 80;
        if(count > 0)
        {
            slotFlags = new byte[count];
        }
        capacity = 2;
        if(capacity > 0)
        {
            tasks = new ItemInfo[capacity];
        }
        limit = 2;
        if(limit > 0)
        {
            ids = new short[limit];
            counts = new short[limit][];
            for(int i = 0; i < limit; i++)
            {
                ids[i] = -1;
            }
        }
    }

    /**
     * Returns the slot index when a new task is loaded, or j when the id already sits in slot j,
     * which is then left as it is. Returns -1 when every slot is taken or the task fails to load.
     */
    public static int addTask(String path, int id)
    {
        int index = 0;
        boolean found = false;
        // Starts at capacity to mean that no free slot has been seen yet; the lowest free slot is
        // kept.
        int emptyIndex = capacity;
        int j;
        for(j = 0; j < capacity; j++)
        {
            if(tasks[j] != null && tasks[j].id == id)
            {
                // Stored as -j; the final return negates it back to j.
                index = -j;
                found = true;
                break;
            }
            if(tasks[j] == null && j < emptyIndex)
                emptyIndex = j;
        }
        if(!found)
        {
            // When all slots are full, the task is refused.
            if(emptyIndex == capacity)
            {
                System.out.println("error: -------------任务容器满了---------");
                return -1;
            }
            index = emptyIndex;
        }

        j = index;
        if(!found)
        {
            tasks[j] = new ItemInfo();
            try
            {
                tasks[j].load(path, id);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // On a failed load the slot is emptied again so it can be reused.
                tasks[j] = null;
                return -1;
            }
            // Only a status of 0 is raised to 1; a task id already at a later status keeps that
            // status when it is loaded again.
            if(slotFlags[id] == 0)
            {
                slotFlags[id] = 1;
            }
            return j;
        }
        return -j;
    }

    public static String getName(int i)
    {
        return tasks[i].scriptName;
    }

    /**
     * Returns the active position that this event completes, or -1. Types 0 and 1 treat data as
     * pairs whose first value is a target id, with counts[i][j/2] holding the remaining count for
     * pair j/2: each matching event decrements it, and the task is done when every count reaches
     * 0. Type 2 matches power, and type 3 matches two ids and a square area. Exceptions are
     * printed and give -1.
     */
    public static int matchTask(int type, int targetId, int secondId, int px, int py)
    {
        try
        {
            for(int i = 0; i < activeCount; i++)
            {
                int id;
                if((id = ids[i]) < 0 || slotFlags[tasks[id].id] != 2)
                    continue;
                if(type == 0 && tasks[id].type == 0 ||
                        type == 1 && tasks[id].type == 1)
                {
                    for(int j = 0; j < tasks[id].data.length; j += 2)
                    {
                        if(targetId == tasks[id].data[j] &&
                                counts[i][j / 2] > 0)
                        {
                            counts[i][j / 2]--;
                            if(counts[i][j / 2] <= 0)
                            {
                                boolean finish = true;
                                for(int k = 0; k < counts[i].length; k++)
                                {
                                    if(counts[i][k] > 0)
                                    {
                                        finish = false;
                                        break;
                                    }
                                }
                                if(finish)
                                {
                                    markDone(i);
                                    return i;
                                }
                            }
                        }
                    }
                }
                else if(type == 2 && tasks[id].type == 2)
                {
                    if(targetId == tasks[id].power)
                    {
                        markDone(i);
                        return i;
                    }
                }
                else if(type == 3 && tasks[id].type == 3)
                {
                    if(targetId == tasks[id].data[0] &&
                            secondId == tasks[id].data[1])
                    {
                        // The area is a square centred on (data[2], data[3]) with half-width
                        // data[4], excluding the far edges: with centre 100 and half-width 10, px
                        // must be from 90 to 109.
                        int left = tasks[id].data[2] - tasks[id].data[4];
                        int right = tasks[id].data[2] + tasks[id].data[4];
                        int top = tasks[id].data[3] - tasks[id].data[4];
                        int bottom = tasks[id].data[3] + tasks[id].data[4];
                        if(inRange(px, left, right) &&
                                inRange(py, top, bottom))
                        {
                            markDone(i);
                            return i;
                        }
                    }
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Shorthand for a type 0 event that carries only a target id.
     */
    public static int findByKind(int kind)
    {
        return matchTask(0, kind, 0, 0, 0);
    }

    private static void markDone(int i)
    {
        slotFlags[tasks[ids[i]].id] = 3;
    }

    public static int getSlotId(int i)
    {
    	 return tasks[ids[i]].id;
    }

    public static String getFinishName(int i)
    {
        // Returns the script name with _finish appended, or null when the task has no script name.
        if(tasks[ids[i]].scriptName == null)
        {
            return null;
        }
        return (new StringBuffer()).append(tasks[ids[i]].scriptName).append("_finish").toString();
    }

    /**
     * Only acts on a task at status 3. After freeing the slot, later positions shift down by one
     * so active entries stay packed at the front. Example: with ids {0, 1}, activeCount 2 and slot
     * 0 finished, tasks[0] is cleared, ids becomes {1, -1} and activeCount drops to 1.
     */
    public static void finishTask(int slot)
    {
        if(slotFlags[tasks[ids[slot]].id] == 3)
        {
            slotFlags[tasks[ids[slot]].id] = 4;
            tasks[ids[slot]].clear();
            tasks[ids[slot]] = null;
            ids[slot] = -1;
            if(counts[slot] != null)
            {
                counts[slot] = null;
            }
            activeCount--;
            for(int i = slot; i < activeCount; i++)
            {
                ids[i] = ids[i + 1];
                counts[i] = counts[i + 1];
                ids[i + 1] = -1;
                if(counts[i + 1] != null)
                {
                    counts[i + 1] = null;
                }
            }

        }
    }

}
