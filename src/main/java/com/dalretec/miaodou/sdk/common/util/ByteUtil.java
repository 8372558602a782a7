/*
 * Byte and string helpers for packet work: copying a range of a byte array, concatenating arrays,
 * making a random four-digit hex value, reshuffling a token before CryptoUtil2.decodeKey, and
 * checking a virtual key's expiry day.
 */
package com.dalretec.miaodou.sdk.common.util;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Date;

public class ByteUtil {

	/**
	 * 随机生成0000-fffe范围内的四位十六进制字符串
	 */
	public static String randomHex4() {
		// The int cast truncates a value in [0, 65535), so the result is 0..65534, printed as
		// zero-padded uppercase hex.
		return String.format("%04X", (int)(Math.random()*0xffff));
	}

	/**
	 * 对传入的CryptoToken进行解密
	 * @param CryptoToken
	 * @return 解密结果，token为空或不足8位时返回null
	 */
	public static String decodeToken(String CryptoToken) {
		String result = null;

		if (AppUtil.isNotEmpty(CryptoToken)){

			String token = CryptoToken;
			if (token.length()<8)
				return result;
			// src is the token reversed; dest takes the first eight characters of src, which are
			// the token's last eight, in a fixed order.
			char[] src = new char[token.length()];
			char[] dest = new char[8];

			for (int i=0; i<token.length(); i++)
				src[i] = token.charAt(token.length()-i-1);

			dest[0] = src[4];
			dest[1] = src[2];
			dest[2] = src[3];
			dest[3] = src[0];
			dest[4] = src[5];
			dest[5] = src[7];
			dest[6] = src[6];
			dest[7] = src[1];
			String key = new String(dest);
			key = CryptoUtil2.decodeKey(key);

			result =  key;
		}
		return result;
	}

	/**
	 * 检查虚拟key里的时间是否过期（按照年月日）
	 * @param key
	 * @return
	 */
	public static boolean isExpired(MDVirtualKey key){
		// Both sides are cut to eight characters and compared as numbers, so a key expires only
		// after its end day, not on it; a null or empty key.time never expires.
		String time = DateUtil.format(new Date(System.currentTimeMillis()),DateUtil.COMPACT_PATTERN).substring(0, 8);
		String endDate = null;
		if(key.time != null && key.time.length()>8)
			endDate = key.time.substring(0, 8);
		else
			endDate = key.time;

		if (AppUtil.isNotEmpty(key.time)){
			if (Long.parseLong(time)>Long.parseLong(endDate)) 
				return true;
			else  
				return false;
		}
		else return false;
	}

	/**
	 * 截取预定长度的字节数组
	 */
	public static byte[]  copyRange(byte[] b,int start,int len){
		byte[] res = null;
		try {
			res= new byte[len];
			// A negative len or a range past the end of b throws, and that yields null rather than
			// a partial array.
			for (int i=start;i<start+len;i++){
				res[i-start]=b[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	public static byte[] concat(byte[] first,byte[] second){
		// When first is null, second itself is returned, not a copy; otherwise second must be
		// non-null.
		if(first!=null){
		byte[] result = new byte[first.length+second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
		}else
		return second;
	}

	public static byte[] concatAll(byte[]... values) {
		byte[] result = null;
		// Sums the non-null lengths first, then copies; null elements are skipped, and null or
		// empty input gives null.
		if (values != null && values.length > 0) {
			int count = 0;
			for (int i = 0; i < values.length; i++) {
				final byte[] value = values[i];
				if (value != null) {
					count += value.length;
				}
			}
			result = new byte[count];
			int index = 0;
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					System.arraycopy(values[i], 0, result, index, values[i].length);
					index += values[i].length;
				}
			}
		}
		return result;
	}
	
}
