package tw.org.zalbeto.app.android.netreg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 物件序列化 及 還原<br>
 * 
 *
 */
public abstract class SerialCodec {
	/**
	 * 轉換字串為 byte 陣列<br>
	 * 
	 * @param s 字串
	 * @return byte 陣列
	 */
	public static byte [] parseBytes(String s) {
		// Two letters make one byte, so the input is expected to have even length and use only 'a'
		// to 'p'.
		byte [] result = new byte [s.length()/2];
		
		for (int i = 0; i < s.length(); i += 2) {
			// High nibble from the first letter, low from the second: "fb" gives (5 << 4) + 1 =
			// 0x51.
			result [i/2] = (byte)( ((int)s.charAt(i)-97) << 4 );
			result [i/2] += ((int)s.charAt(i+1)-97);
		}
		
		return result;
	}
	
	/**
	 * 物件還原<br>
	 * 
	 * @param s 序列化字串
	 * @return 物件
	 * @throws Exception
	 */
	public static Object deserialize(String s) throws Exception {
		// Null or empty gives null, matching serialize, which turns a null object into "".
		if(s == null || s.length() == 0) return null;
		try {
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(parseBytes(s));
			ObjectInputStream objectIn = new ObjectInputStream(bytesIn);
	        Object o = objectIn.readObject();
	        return o;
		} catch (Exception e) {
			throw new Exception("Deserialization error: "+e.getMessage());
		}
	}

	
	/**
	 * 轉換 byte 陣列為 字串<br>
	 * 
	 * @param bytes byte 陣列
	 * @return 字串
	 */
	public static String encodeBytes(byte [] bytes) {
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < bytes.length; i++) {
			// The byte is sign-extended to int, so the mask keeps the shifted value in 0..15: -1
			// (0xFF) becomes "pp".
			sb.append( (char)(97+((((int)bytes [i])>>4) & 0x0f)) );
			sb.append( (char)(97+(((int)bytes[i]) & 0x0f)) );
		}
		
		return sb.toString();
	}

	/**
	 * 將物件序列化<br>
	 * 
	 * @param object 物件
	 * @return 序列化字串
	 * @throws Exception
	 */
	public static String serialize(Serializable object) throws Exception {
		if(object == null) return "";
			
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);
					
			objectOut.writeObject(object);
			// Closing flushes the stream's buffered bytes; reading the array before this could
			// miss data.
			objectOut.close();
			
			return encodeBytes(bytesOut.toByteArray());
		} catch (Exception e) {
			throw new Exception("Serialization error: "+e.getMessage());
		}
	}
}
