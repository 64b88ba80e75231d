/*
 * Reads a scene file into the shared GameData tile map and cell grid, into the SceneSprites table
 * and into this object's cell bytes, and tears that state down again. load must read fields in
 * exactly the file's order: a UTF-8 string handed to loadMap, the resource list, per-layer sprite
 * records, then the cell block. exitScene and enterScene release the same structures and differ
 * only in the flag passed to releaseCharacterData.
 */
import java.io.IOException;

/**
 * Loads scene data and releases it again.
 */
public final class SceneLoader {

    private byte sceneId;
    public byte rowCount;
    public byte[] cells;
    public int count;

    // Returns scene id
    public final byte getSceneId(){
        return this.sceneId;
    }

    // Loads scene
    public final void load(int id, int layer) throws IOException{
        // Stored as a byte, so ids above 127 read back negative from getSceneId.
        this.sceneId = (byte)id;
        DataReader reader = new DataReader();
        reader.open("/sc/scene_" + String.valueOf(id) + "_" + String.valueOf(layer) + ".dat");
        GameData.tileMap.loadMap(reader.readUtf8String());
        GameData.tileMap.setPosition(0, 0);

        readLayers(reader);

        //清除数据
        this.clearData();

        // Old cells are cleared after the layer data and before this count is read, so a count of
        // 0 or less leaves cells null.
        this.rowCount = reader.readByte();
        //每行 9 字节
        int cellBytes;
        if((cellBytes = this.rowCount * 9) > 0){
            this.cells = new byte[cellBytes];
            this.cells = reader.readBytes(this.cells, 0, cellBytes);
        }

        reader.close();
    }

    /**
     * Unlike exitScene, this keeps the tile map, the cell grid and this object's cells.
     */
    public static void resetAll(){
        GameData.unloadResidentScenes();
        CharacterDataManager.releaseCharacterData(false);
    }

    // 释放场景内存数据
    public final void exitScene(){
        this.clearData();
        GameData.tileMap.clearAll();
        GameData.cellGrid.releaseArrays();
        GameData.unloadResidentScenes();
        CharacterDataManager.releaseCharacterData(false);
    }

    // 进入场景后释放场景相关的内存数据
    public final void enterScene(){
        this.clearData();
        GameData.tileMap.clearAll();
        GameData.cellGrid.releaseArrays();
        GameData.unloadResidentScenes();
        CharacterDataManager.releaseCharacterData(true);
    }

    // 加载层数据
    private static void readLayers(DataReader dis) throws IOException{
        // Each resource entry passes its id byte together with the reader to loadSceneResources,
        // so that call shares the stream position with the reads here.
        byte enemyNum = 0, lNum = dis.readByte();
        //加载资源
        for(int i = 0; i < lNum; i++){
            GameData.loadSceneResources(dis, dis.readByte());
        }
        //加载场景精灵属性
        for(int layer = 0; layer < GameData.cellGrid.layerCount; layer++){
            // One sprite count per grid layer; a count of 0 or less skips the layer.
            enemyNum = dis.readByte();
            new StringBuffer().append("层").append(layer).append(" 场景精灵数:").append(enemyNum).toString();
            if(enemyNum > 0){
                for(int slot = 0; slot < enemyNum; slot++){
                    //场景精灵配置
                    short initX = dis.readShort();
                    short initY = dis.readShort();
                    byte id = dis.readByte();
                    // Java evaluates arguments left to right, so the reads inside this call and
                    // the next follow file order; each sprite record is 23 bytes.
                    GameData.cellGrid.spawnAt(layer, slot, initX, initY, id, dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(), dis.readShort());
                    //关联的精灵
                    SceneSprites.setSprite(
                        layer, slot, id, initX, initY,
                        dis.readByte(),
                        dis.readShort(), dis.readShort(),
                        dis.readShort(), dis.readShort(),
                        dis.readByte(), dis.readByte());
                }
            }
        }
    }

    // 清除数据
    private void clearData(){
        this.cells = null;
        this.rowCount = 0;
    }
}
