/*
 * Builds command packets from ASCII hex-text fields and cuts data into 16-byte blocks. In
 * buildEncrypted, type and length are set, the padded payload is encrypted with a key made of the
 * current time plus phase and kept in encrypted, and buildPacket then joins header fields, that
 * payload and trailer fields, encrypting the result with the instance key when one is set.
 * extractBlock makes 20-byte blocks with a "DA" prefix, and extractKey and appendPadded take their
 * payloads back out.
 */
package com.dalretec.miaodou.sdk.core.packet;

import android.annotation.SuppressLint;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.ByteUtil;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil2;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * For building the command packet structure.
 */
@SuppressLint("SimpleDateFormat")
public class PacketBuilder {


	private String head = "B8C1";//包头
	private String code = "24";//手机代码：0x24,0x22
	
	private String deviceId;//设备编号 8byte
	private String type;//类型
	private String timestamp;//时间戳 ,8byte
	private String zeros="000000";//-------->6byte
	private String length;//长度----->2byte
	private String respId="00000000";//返回包编号------->8byte
	private String tail="76B7";//-------->2byte
	private String key = null;
	
	private String codeOn = "24";
	private String codeOff = "22";
	private byte[] encrypted;
	private String reserved;

	
	public PacketBuilder(String deviceIdentifier,String key,boolean isOpen){
		deviceId = deviceIdentifier;
		this.key = key;
		if(isOpen){
			code = codeOn;
		}else{
			code = codeOff;
		}
		
	}

   
	
	/**
	 * 包装数据：添加包头和包尾"A8D3...95B4"
	 * @param data
	 * @return
	 */
	public static byte[] frame(byte[] data){
		//包头 A8D3
		//数据包尾 95B4
		return ByteUtil.concatAll( "A8D3".getBytes(),data,"95B4".getBytes());
	}

	/**
	 * 提取16字节数据块，并包装成"DA"+数据块+"FF"（最后一块）或"DA"+数据块+两位十六进制块序号
	 * @param data
	 * @param start 数据块序号
	 * @return block  数据包
	 */
	public static byte[] extractBlock(byte[] data ,int start){
		byte[] block = null;
		// Trailing bytes beyond the last full 16 are ignored. For 48 bytes there are three blocks:
		// start 0 gives "DA", 16 bytes and "00", start 2 ends in "FF", and start 3 returns null.
		int blockNum = data.length/16;

		if (start> (blockNum -1))
			return null;
		else if(start== (--blockNum)){
			block = ByteUtil.copyRange(data, start*16, 16);
			block = ByteUtil.concatAll("DA".getBytes(), block,"FF".getBytes());
		}else{
			block = ByteUtil.copyRange(data, start*16, 16);
			// Lowercase hex, zero-padded to two characters, e.g. 10 becomes "0a".
			String tail = Integer.toHexString(start);
			if (tail.length()<=1) tail = "0" + tail;
			block = ByteUtil.concatAll("DA".getBytes(), block,tail.getBytes());
		}
		return block;
	}

	/**
	 * 提取数据包中的加密数据块，并追加到已有数据之后
	 */
	public static byte[] appendPadded(byte[] paddedData,byte[] signedData){
		byte[] block =null;
		if(signedData!=null){
			// A null signedData leaves paddedData unchanged, but a block without a valid payload
			// makes the result null, dropping what was gathered.
			block = PacketBuilder.extractKey(signedData);
			if(block!=null){
				if(paddedData ==null){
					paddedData = block;
				}else{
					paddedData = ByteUtil.concatAll(paddedData,block);
				}
			}else{
				paddedData = null;
			}
		}
		return paddedData;
	}
	
	/**
	 * 在末尾补'0'，使字节长度为16的整数倍
	 * @param data
	 * @return
	 */
	private String padToBlock(String data){
		String suffix="00000000000000000000000000000000000000000000000000000000";
        int dataSize = data.getBytes().length;
        // Rounds the byte count up to a multiple of 16, e.g. 37 becomes 48, so eleven '0'
        // characters are appended.
        int needSize = data.getBytes().length % 16==0?data.getBytes().length:(data.getBytes().length/16+1)*16;
        String suffixUsed = suffix.substring(0,needSize-dataSize);
        data += suffixUsed;
        return data;
	}
	
	/**
	 * 提取加密数据块
	 * @param data
	 * @return
	 */
	public static byte[] extractKey(byte[] data){
		String text = new String(data);
		if (!AppUtil.isNotEmpty(text) || !text.startsWith("DA"))
			return null;
		else if(data.length>=20){
			// Skips the two-character "DA" prefix and returns the 16 payload bytes that
			// extractBlock placed after it.
			return ByteUtil.copyRange(data, 2, 32/2);
		}else return null;
	}
	
	/**
	 * 获取加密数据的当前状态，数据包类型
	 * @param data
	 * @return
	 */
	public static String extractType(byte[] data){
		String text = new String(data);
		if (!(AppUtil.isNotEmpty(text)) || !text.startsWith("DA"))
			return null;
		else{
			// Bytes 18 and 19 are the block's suffix: the two-digit hex index, or "FF" on the last
			// block.
			return new String(ByteUtil.copyRange(data, 18, 2));
		}

	}
	
	/**
	 * 生成指令并加密
	 * @param command 指令内容
	 * @return
	 */
	public byte[] buildPacket(String command){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		timestamp = df.format(new Date(System.currentTimeMillis()));
		byte[] result = null;

		reserved = "0000";//预留符16
		// The header carries type and length, which buildEncrypted sets before calling here;
		// encrypted holds the payload from the latest buildEncrypted call.
		if(encrypted==null)
			result = ByteUtil.concatAll((head+code+deviceId+type+timestamp+zeros+length).getBytes(),(respId+reserved+tail).getBytes());
		else {
			result = ByteUtil.concatAll((head+code+deviceId+type+timestamp+zeros+length).getBytes(),encrypted,(respId+reserved+tail).getBytes());
		}
			
		if(key!=null)
			try {
				result = CryptoUtil2.encrypt(key, result);
			} catch (Exception e) {
				e.printStackTrace();
			}

		return result;
	}
	
	/**
	 * 生成有分区加密数据的数据包
	 * @param partitionKey-分区的密钥
	 * @param msg-发送的有效数据内容
	 * @param sign-msg的签名
	 * @param phase-相位
	 * @return
	 */
	public byte[] buildEncrypted(String partitionKey,String msg,String sign,String phase){

		this.type = "0C";
		byte[] encr=null;
		String curTime = new SimpleDateFormat("MMddHHmm").format(new Date(System.currentTimeMillis()));
		String cipherKey = curTime + phase;
		// The length is the unpadded character count in hex with no zero padding, e.g. 37 gives
		// "25".
		this.length = Integer.toHexString((partitionKey+msg+sign).length());
			try {
				msg = (partitionKey+msg+sign);
				String blockString = padToBlock(msg);
					encr = CryptoUtil2.encrypt(cipherKey,blockString.getBytes());
					encrypted = encr;
					encr = null;
					// encrypted is stored on the instance first because buildPacket reads it from
					// there; if the payload encryption throws, null is returned.
					encr = buildPacket(blockString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return encr;
	}
	
}
