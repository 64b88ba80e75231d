/*
 * Loads one text package from the script directory: a name list (.stn), a binary index (.sct), and
 * either a string array or a short table from the scriptExt file. The constructor reads them in
 * that order, loadIndex fills the index fields, and release drops most of the references
 * afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class TextResource
{
    int[] ids;
    int[] offsets;
    String[] names;
    String name;
    byte[] data;
    private String[] extraNames;
    short[][] table;
    private int[] extraIds;
    byte[] flags;

    /**
     * Each element of names and extraNames is cleared before the array itself; table is not
     * touched here.
     */
    protected final void release()
    {
        if(ids != null)
        {
            ids = null;
        }
        if(offsets != null)
        {
            offsets = null;
        }
        if(names != null)
        {
            for(int i = 0; i < names.length; i++)
                if(names[i] != null)
                {
                    names[i] = null;
                }

            names = null;
        }
        if(name != null)
        {
            name = null;
        }
        if(data != null)
        {
            data = null;
        }
        if(extraNames != null)
        {
            for(int i = 0; i < extraNames.length; i++)
                if(extraNames[i] != null)
                {
                    extraNames[i] = null;
                }

            extraNames = null;
        }
        if(extraIds != null)
        {
            extraIds = null;
        }
        if(flags != null)
        {
            flags = null;
        }
    }

    /**
     * Reads, in order: a signed byte giving the length of ids (its values are not read here), an
     * int count followed by that many offsets, the same number of flag ints, an int count with
     * that many extra ids, and then an int length with that many data bytes. The offset count must
     * be at least 1, because flags[0] is written unconditionally.
     */
    private void loadIndex(String indexPath)
            throws IOException
    {
        InputStream is = getClass().getResourceAsStream(indexPath);
        DataInputStream dis = new DataInputStream(is);
        ids = new int[dis.readByte()];
        int offsetCount = dis.readInt();
        offsets = new int[offsetCount];
        for(int i = 0; i < offsetCount; i++)
        {
            offsets[i] = dis.readInt();
        }

        flags = new byte[offsetCount];
        flags[0] = 0;
        // Each record holds offsetCount flag ints. The first is stored shifted to index 1, and the last
        // is read and discarded, so flags[0] is always 0.
        for(int i = 0; i < offsetCount; i++)
            if(i != offsetCount - 1)
            {
                flags[i + 1] = (byte)dis.readInt();
            }
            else
            {
                dis.readInt();
            }

        int extraCount = dis.readInt();
        extraIds = new int[extraCount];
        for(int i = 0; i < extraCount; i++)
        {
            extraIds[i] = dis.readInt();
        }

        int dataLen = dis.readInt();
        data = new byte[dataLen];
        dis.readFully(data, 0, dataLen);
        is.close();
    }

    protected TextResource(String pkgPath, boolean useBin)
            throws IOException
    {
        name = pkgPath;
        // 读取包中资源的名字
        String namePath = (new StringBuffer())
                .append(SoundSequencer.scriptDir).append(pkgPath)
                .append(".stn").toString();
        names = RandomUtil.readStringArray(names, namePath, true);
        // 读取文本索引
        String indexPath = (new StringBuffer())
                .append(SoundSequencer.scriptDir).append(pkgPath)
                .append(".sct").toString();
        loadIndex(indexPath);
        // 读取所有文本
        if(useBin)
        {
            String textPath = (new StringBuffer())
                    .append(SoundSequencer.scriptDir).append(pkgPath)
                    .append(SoundSequencer.scriptExt).toString();
            extraNames = RandomUtil.readStringArray(extraNames, textPath, true);
        }
        else
        {
            String tablePath = (new StringBuffer())
                    .append(SoundSequencer.scriptDir).append(pkgPath)
                    .append(SoundSequencer.scriptExt).toString();
            table = TextRenderer.loadShortTable(tablePath);
        }
    }
}
