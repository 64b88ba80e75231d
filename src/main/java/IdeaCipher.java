/**
 * IDEA decryption of hex strings (128-bit key, PKCS5-style padding)
 */
public final class IdeaCipher{

    /**
     * Raw key bytes. cipherBlocks pads them with padPkcs to a 16-byte multiple and uses only the
     * first 16 bytes, so a 16-byte key gets 16 padding bytes that are then dropped.
     */
    public byte[] key;

    // 解密十六进制字符串, 去掉末尾 6 个字符
    public final String decrypt(String s){
        try{
            // Any failure here throws and is turned into an empty string by the catch: an
            // odd-length or non-hex input, or a result shorter than 6 characters.
            String plaintext = new String(this.cipherBlocks(this.key, hexToBytes(s.getBytes()), false));
            return plaintext.substring(0, plaintext.length() - 6);
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    // 读取无符号 16 位整数 (大端)
    private static int readUnsignedShort(byte []data, int offset){
        return ((data[offset] << 8) & 'ﾀ') + (data[offset + 1] & 255);
    }

    // 写进无符号 16 位整数 (大端)
    private static void writeUnsignedShort(int value, byte []data, int offset){
        data[offset] = (byte)(value >>> 8);
        data[offset + 1] = (byte)value;
    }

    // 模 65537 乘法
    private static int mulMod65537(int x, int y){
        // Zero stands for 65536, so x=0 gives (1 - y) mod 65536. Otherwise the product is reduced
        // mod 65537 as low half minus high half, plus 1 when the subtraction goes negative. The
        // unsigned shift keeps products above 2^31 correct. Example: 32768*2 = 65536 has low 0 and
        // high 1, so 0-1+1 = 0, which stands for 65536.
        return (x == 0 ? 65537 - y : (y == 0 ? 65537 - x : ((x * y) & '\uffff') - ((x * y) >>> 16) + (((x * y) & '\uffff') < ((x * y) >>> 16) ? 1 : 0))) & '\uffff';
    }

    // 扩展密钥
    private int[] expandKey(byte[] keyBytes){
        int[] subkeys = new int[52];
        int length;
        // Shorter keys are right-aligned in a zeroed 16-byte array, so the missing bytes act as
        // leading zeros.
        if((length = keyBytes.length) < 16){//扩展成128位
            byte[] padded = new byte[16];
            System.arraycopy(keyBytes, 0, padded, padded.length - length, length);
            keyBytes = padded;
        }

        int i;
        for(i = 0; i < 8; ++i){
            subkeys[i] = readUnsignedShort(keyBytes, i << 1);
        }

        // The remaining 44 subkeys follow the IDEA schedule: each group of 8 is the previous 128
        // bits rotated left by 25. The index offsets pick two neighbouring 16-bit words, wrapping
        // back one group for positions 6 and 7.
        for(i = 8; i < 52; ++i){
            if((i & 7) < 6){
                subkeys[i] = ((((subkeys[i - 7] & 127) << 9) | ((subkeys[i - 6] & '\uffff') >> 7)) & '\uffff');
            }else if((i & 7) == 6){
                subkeys[i] = ((127 & subkeys[i - 7]) << 9 | (subkeys[i - 14] & '\uffff') >> 7) & '\uffff';
            }else{
                subkeys[i] = ((127 & subkeys[i - 15]) << 9 | (subkeys[i - 14] & '\uffff') >> 7) & '\uffff';
            }
        }

        return subkeys;
    }

    // 求模乘逆
    private static int mulInverse(int x){
        // 0 and 1 are their own inverses, with 0 standing for 65536.
        if(x < 2){
            return x;
        }
        // Extended Euclid on 65537 and x, keeping coefficients mod 65536. Example x=2: t1=32768
        // and y=1, so the loop is skipped and 1-32768 gives 32769, and 2*32769 = 65538 = 1 mod
        // 65537.
        int t0 = 1;
        int t1 = 65537 / x;
        int y = 65537 % x;
        while(y != 1){
            int q = x / y;
            x %= y;
            t0 = t0 + t1 * q & '\uffff';
            if(x == 1){
                return t0;
            }
            q = y / x;
            y %= x;
            t1 = t1 + t0 * q & '\uffff';
        }
        return 1 - t1 & '\uffff';
    }

    // 填充
    private static byte[] padPkcs(byte[] data, int blockSize){
        int length = data.length;
        // Padding is always between 1 and blockSize bytes, each holding the count. Five bytes with
        // blockSize 8 get three bytes of 3, and eight bytes get a full extra block of 8s.
        int padding = blockSize - length % blockSize;
        byte[] padded = new byte[length + padding];
        System.arraycopy(data, 0, padded, 0, length);
        for(int i = length; i < padded.length; ++i){
            padded[i] = (byte)padding;
        }

        return padded;
    }

    // IDEA算法, 每 8 字节一块
    private byte[]cipherBlocks(byte[] key, byte[] data, boolean decrypt){
        byte[] keyBlock = padPkcs(key, 16);
        // Input is always padded, so a block-aligned input gains one extra block that also runs
        // through the rounds and ends up in the output.
        byte[] text = padPkcs(data, 8);
        byte[] result = new byte[text.length];

        for(int block = 0; block < text.length / 8; block++){
            key = new byte[16];
            byte[] textBlock = new byte[8];

            System.arraycopy(keyBlock, 0, key, 0, 16);//取前16字节
            System.arraycopy(text, block << 3, textBlock, 0, 8);

            byte[] cintext = new byte[8];
            // mode is 0 here, so each block uses the inverted schedule built below, rebuilt for
            // every block from the same key.
            int mode = 0;
            int[] z0;//本块使用的子密钥
            if(mode == 0){
                // 由加密子密钥生成解密子密钥
                int[] z = expandKey(key);
                // Decryption subkeys are written from the end backwards. Multiplicative keys are
                // replaced by their mod-65537 inverses and additive keys by their negation mod
                // 65536. The two multiply-add keys of each round are copied unchanged.
                int[] inv = new int[52];
                int src = 0;
                int dst = 52;
                int t1 = mulInverse(z[src++]);
                int t2 = 0 - z[src++] & '\uffff';
                int t3 = 0 - z[src++] & '\uffff';
                int t4 = mulInverse(z[src++]);
                inv[--dst] = t4;
                inv[--dst] = t3;
                inv[--dst] = t2;
                inv[--dst] = t1;
                for(int round = 1; round < 8; round++){
                    t1 = z[src++];
                    t2 = z[src++];
                    inv[--dst] = t2;
                    inv[--dst] = t1;
                    t1 = mulInverse(z[src++]);
                    t2 = 0 - z[src++] & '\uffff';
                    t3 = 0 - z[src++] & '\uffff';
                    t4 = mulInverse(z[src++]);
                    inv[--dst] = t4;
                    // In the middle rounds the two additive keys go in swapped order to undo the
                    // x2/x3 swap between rounds. The first and last groups keep their order
                    // because the output step swaps the words back.
                    inv[--dst] = t2;
                    inv[--dst] = t3;
                    inv[--dst] = t1;
                }
                t1 = z[src++];
                t2 = z[src++];
                inv[--dst] = t2;
                inv[--dst] = t1;
                t1 = mulInverse(z[src++]);
                t2 = 0 - z[src++] & '\uffff';
                t3 = 0 - z[src++] & '\uffff';
                t4 = mulInverse(z[src]);
                inv[--dst] = t4;
                inv[--dst] = t3;
                inv[--dst] = t2;
                inv[--dst] = t1;
                z0 = inv;
            }else{
                z0 = expandKey(key);
            }

            int b = 0;
            int x1 = readUnsignedShort(textBlock, 0);
            int x2 = readUnsignedShort(textBlock, 2);
            int x3 = readUnsignedShort(textBlock, 4);
            int x4 = readUnsignedShort(textBlock, 6);
            // Each round uses six subkeys, so eight rounds take 48 and the output step takes the
            // last four.
            for(int i = 0; i < 8; i++){//8轮
                int y1 = mulMod65537(x1, z0[b++]);
                int y2 = (x2 + z0[b++]) & '\uffff';
                int y3 = (x3 + z0[b++]) & '\uffff';
                int y4 = mulMod65537(x4, z0[b++]);
                int t0 = mulMod65537(y3 ^ y1, z0[b++]);
                int t1 = mulMod65537((y2 ^ y4) + t0 & '\uffff', z0[b++]);
                int t2 = (t0 + t1) & '\uffff';
                x1 = y1 ^ t1;
                x4 = y4 ^ t2;
                x2 = t1 ^ y3;
                x3 = t2 ^ y2;
            }

            writeUnsignedShort(mulMod65537(x1, z0[b++]), cintext, 0);
            // x3 and x2 are written in swapped positions to cancel the swap made in the last
            // round. No mask is needed because writeUnsignedShort keeps only the low 16 bits.
            writeUnsignedShort(x3 + z0[b++], cintext, 2);
            writeUnsignedShort(x2 + z0[b++], cintext, 4);
            writeUnsignedShort(mulMod65537(x4, z0[b]), cintext, 6);

            System.arraycopy(cintext, 0, result, block << 3, 8);//写每8个字节块
        }

        return result;
    }

    // 十六进制转换
    private static byte[] hexToBytes(byte []hexData){
        // Odd lengths throw here, and parseInt throws on non-hex pairs; decrypt catches both.
        if(hexData.length % 2 != 0){
            throw new IllegalArgumentException("Length Not Double Num");
        }else{
            byte []byteArray = new byte[hexData.length / 2];
            for(int i = 0; i < hexData.length; i += 2){
                String hex =  new String(hexData, i, 2);
                byteArray[i / 2] = (byte)Integer.parseInt(hex, 16);
            }
            return byteArray;
        }
    }
}
