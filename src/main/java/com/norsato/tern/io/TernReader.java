/*
 * Parses the text stream TernWriter produces, one value per call, each starting with a marker
 * character followed by hex digits or raw bytes. The mark field holds the current marker. fillMark
 * reads a marker only when mark is 0, and each read resets mark to 0 once its value is consumed,
 * so readString and readLong can hand an unconsumed marker on to readHexInt. Integers use a length
 * letter, i..p for ints or q..x for longs, followed by that many uppercase hex digits, or a bare
 * digit for values below 16. Strings, objects and byte arrays build on that length encoding.
 */
package com.norsato.tern.io;

import com.norsato.tern.TernObject;
import com.norsato.tern.cache.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * 分析tern序列化数据
 *
 */
public final class TernReader implements TernInput {
	final InputStream input;

	public TernReader(InputStream input){
		this.input=input;
		hexBuffer=new byte[16];
	}
	
	final byte[] hexBuffer;//最多16对，需要16个字节的16进制缓冲区

	/**
	 * 读取字节数组。
	 * X标志后，读取hex码，至O为止。
	 */
	@Override
	public final byte[] readBytes() throws IOException {
		fillMark();
		// N stands for both null and an empty array, so both read back as null.
		if(N==mark){
			mark=0;
			return null;
		}else if(X!=mark){
			throw new IOException("Not bytes format!this mark char is "+(char)mark);
		}
		//X为起始
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// Reads digit pairs high nibble first until O, e.g. "3C" gives 0x3C; the newline the
		// writer puts after O stays in the stream and the next fillMark skips it.
		while(true){
			byte b1=readRawByte();
			if(O==b1){
				break;
			}
			byte b2=readRawByte();
			bos.write((byte) (hexValue(b1)<<4|hexValue(b2)));
		}
		mark=0;
		return bos.toByteArray();
	}

	/**
	 * 读取短整型。
	 */
	@Override
	public final short readShort() throws IOException {
		// The writer stores a negative short as value+0x10000, so the cast restores it: "lFFFF"
		// reads 65535 and casts to -1.
		return (short)readHexInt();
	}

	/**
	 * 读取整型。
	 */
	@Override
	public final int readInt() throws IOException {
		return readHexInt();
	}

	/**
	 * 读取字符串。<br>
	 * T标志为java的字符串。若无标志，则视为整型数值。<br>
	 * U标志，则文本为utf8编码。
	 */
	@Override
	public final String readString() throws IOException {
		fillMark();
		String value=null;
		// N stands for both null and the empty string, so an empty string reads back as null.
		if(N==mark){
			mark=0;
		}else if(T==mark){
			mark=0;
			// T: a hex length in UTF-8 bytes, then that many raw bytes.
			value=readUtf8();
		}else if(U==mark){//utf-8
			// U: a hex count of chars, each decoded here from one to three UTF-8 bytes, e.g. E4 B8
			// AD gives (0x04<<12)|(0x38<<6)|0x2D = 0x4E2D.
			mark=0;
			int len=readHexInt();
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<len;i++){
				//每个字符占1至3个字节
				int bc;
				byte b1=readRawByte();
				if(0==(b1&0x80)){
					bc=1;
				}else if(0xe0==(b1&0xf0)){
					bc=3;
				}else{
					bc=2;
				}
				if(1==bc){
					sb.append((char) b1);
				}else if(2==bc){
					sb.append((char) ((b1&0x3f)<<6|(readRawByte()&0x3f)));
				}else if(3==bc){
					sb.append((char) ((b1&0x1f)<<12|(readRawByte()&0x3f)<<6|(readRawByte()&0x3f)));
				}
			}
			mark=0;
			return sb.toString();
		} else{
			// Any other marker stays in mark, and readHexInt takes it as the start of an integer;
			// the result is returned in decimal, e.g. "k1F4" yields "500".
			value=String.valueOf(readHexInt());
		}
		return value;
	}

	private String readUtf8() throws IOException {
		// mark is already 0 here, so readHexInt reads the length's own marker.
		int len=readHexInt();
		byte[] bs=readBlock(len);
		mark=0;
		return new String(bs, 0, bs.length, "utf-8");
	}
	
	/**
	 * 读取TernObject。
	 */
	@Override
	public final TernObject readObject() throws IOException {
		fillMark();
		if(N==mark){
			mark=0;
			return null;
		}else if(M==mark){
			// The object text is a length-prefixed UTF-8 string handed to TernObject.parse.
			mark=0;
			return TernObject.parse(readUtf8());
		}
		// Any other marker is left in mark, so the next read starts from it.
		return null;
	}
	
	// 按块读取指定长度的字节，内存随实际读到的数据增长
	private final byte[] readBlock(int len) throws IOException {
		// A negative length would fail at array allocation, so it is rejected first.
		if(len<0){
			throw new IOException("Invalid length: "+len);
		}
		// Lengths up to BLOCK_SIZE are read straight into an array of exact size.
		if(len<=BLOCK_SIZE){
			byte[] bs=new byte[len];
			readFully(bs,len);
			return bs;
		}
		ByteArrayOutputStream bos=new ByteArrayOutputStream(BLOCK_SIZE);
		byte[] buf=new byte[BLOCK_SIZE];
		int size=len;
		while(size>0){
			int c=input.read(buf,0,Math.min(size,buf.length));
			if(c<=0){
				throw new IOException("unexpected EOF!");
			}
			bos.write(buf,0,c);
			size-=c;
		}
		return bos.toByteArray();
	}

	private final static int BLOCK_SIZE=8192;

	private final void readFully(byte[] buf,int len) throws IOException {
		int offset=0;
		int size=len;
		while(size>0){
			// InputStream.read may return fewer bytes than asked, so the loop runs until len bytes
			// are in; 0 or -1 ends it as a truncated stream.
			int c=input.read(buf,offset,size);
			if(c<=0){
				throw new IOException("unexpected EOF!");
			}
			offset+=c;
			size-=c;
		}
	}

	private final byte readRawByte() throws IOException {
		int c=input.read();
		if(-1==c){
			throw new IOException("unexpected EOF!");
		}
		return (byte) c;
	}

	// 跳过无效字符，读取下一个标志字符
	private void fillMark() throws IOException {
		// A pending marker is kept, so calls made before it is consumed return without reading.
		if(0==mark){
			int i=0,c;
			do{
				c=input.read();
				mark=c;
				// Accepts hex digits, the lowercase letters i..x, and the marker letters; -1 at
				// end of stream also stops the scan and is left for the caller to handle. Anything
				// else, such as the newline after a byte array, is skipped, for at most 2049
				// reads.
				if(-1==c||(c>='0'&&c<='9')||(c>='A'&&c<='F')||(c>='i'&&c<='x')||X==c||N==c||T==c||U==c||'P'==c||M==c){
					return;
				}
			}while(++i<=2048);
			throw new IOException("Too much invalid chars!");
		}
	}

	private static int hexValue(byte digit) {
		// Decodes an uppercase hex digit: 'C' gives 12, '7' gives 7.
		return digit>='A'?digit+10-'A':digit-'0';
	}

	private int mark;//当前的标志字符
	private final static byte N='N';
	private final static byte T='T';
	private final static byte U='U';
	private final static byte X='X';
	private final static byte O='O';
	private final static byte M='M';

	/*
	 * 名为o、n、m、l、k、j、i时，分别是读取7、6、5、4、3、2、1对
	 * 名为N时，为0
	 * 名为p时，读取8对
	 */
	private int readHexInt() throws IOException {
		int value=0;
		fillMark();
		// A bare digit is a whole value below 16, which the writer emits without a length letter.
		if(mark>='0'&&mark<='9'||(mark>='A'&&mark<='F')){
			value=hexValue((byte)mark);
		}else if('i'==mark){
			readFully(hexBuffer,1);
			value=hexValue(hexBuffer[0]);
		}else if('j'==mark){
			readFully(hexBuffer,2);
			value=(hexValue(hexBuffer[0])<<4|hexValue(hexBuffer[1]));
		}else if('k'==mark){
			readFully(hexBuffer,3);
			value=(hexValue(hexBuffer[0])<<8|hexValue(hexBuffer[1])<<4|hexValue(hexBuffer[2]));
		}else if('l'==mark){
			readFully(hexBuffer,4);
			value=(hexValue(hexBuffer[0])<<12|hexValue(hexBuffer[1])<<8|hexValue(hexBuffer[2])<<4|hexValue(hexBuffer[3]));
		}else if('m'==mark){
			readFully(hexBuffer,5);
			value=(hexValue(hexBuffer[0])<<16|hexValue(hexBuffer[1])<<12|hexValue(hexBuffer[2])<<8|hexValue(hexBuffer[3])<<4|hexValue(hexBuffer[4]));
		}else if('n'==mark){
			readFully(hexBuffer,6);
			value=(hexValue(hexBuffer[0])<<20|hexValue(hexBuffer[1])<<16|hexValue(hexBuffer[2])<<12|hexValue(hexBuffer[3])<<8|hexValue(hexBuffer[4])<<4|hexValue(hexBuffer[5]));
		}else if('o'==mark){
			readFully(hexBuffer,7);
			value=(hexValue(hexBuffer[0])<<24|hexValue(hexBuffer[1])<<20|hexValue(hexBuffer[2])<<16|hexValue(hexBuffer[3])<<12|hexValue(hexBuffer[4])<<8|hexValue(hexBuffer[5])<<4|hexValue(hexBuffer[6]));
		}else if('p'==mark){
			// 'p' carries all 8 digits, so the top bit lands in the sign: "pFFFFFFFF" reads -1.
			readFully(hexBuffer,8);
			value=(hexValue(hexBuffer[0])<<28|hexValue(hexBuffer[1])<<24|hexValue(hexBuffer[2])<<20|hexValue(hexBuffer[3])<<16|hexValue(hexBuffer[4])<<12|hexValue(hexBuffer[5])<<8|hexValue(hexBuffer[6])<<4|hexValue(hexBuffer[7]));
		}else if(N==mark){
			value=0;
		}else{
			throw new IOException("Invalid format of HEX stream!");
		}
		mark=0;
		return value;
	}

	/**
	 * 读取日期对象。
	 */
	@Override
	public final Date readDate() throws IOException {
		// A date arrives as a T string, so it is read as text and passed to StringUtil.parseDate.
		return StringUtil.parseDate(readString());
	}

	/**
	 * 读取双精度浮点型。
	 */
	@Override
	public final double readDouble() throws IOException {
		// Doubles travel as the text of Double.toString inside a T string.
		return Double.parseDouble(readString());
	}

	/**
	 * 读取长整型。<br>
	 * 名为q、r、s、t、u、v、w、x时，各读取9至16对；否则按整型读取。
	 */
	@Override
	public final long readLong() throws IOException {
		long value=0L;
		fillMark();
		if('q'==mark){
			readFully(hexBuffer,9);
			value|=((long)hexValue(hexBuffer[0])<<32|(long)hexValue(hexBuffer[1])<<28|(long)hexValue(hexBuffer[2])<<24|(long)hexValue(hexBuffer[3])<<20|(long)hexValue(hexBuffer[4])<<16|(long)hexValue(hexBuffer[5])<<12|(long)hexValue(hexBuffer[6])<<8|(long)hexValue(hexBuffer[7])<<4|(long)hexValue(hexBuffer[8]));
		}else if('r'==mark){
			readFully(hexBuffer,10);
			value|=((long)hexValue(hexBuffer[0])<<36|(long)hexValue(hexBuffer[1])<<32|(long)hexValue(hexBuffer[2])<<28|(long)hexValue(hexBuffer[3])<<24|(long)hexValue(hexBuffer[4])<<20|(long)hexValue(hexBuffer[5])<<16|(long)hexValue(hexBuffer[6])<<12|(long)hexValue(hexBuffer[7])<<8|(long)hexValue(hexBuffer[8])<<4|(long)hexValue(hexBuffer[9]));
		}else if('s'==mark){
			readFully(hexBuffer,11);
			value|=((long)hexValue(hexBuffer[0])<<40|(long)hexValue(hexBuffer[1])<<36|(long)hexValue(hexBuffer[2])<<32|(long)hexValue(hexBuffer[3])<<28|(long)hexValue(hexBuffer[4])<<24|(long)hexValue(hexBuffer[5])<<20|(long)hexValue(hexBuffer[6])<<16|(long)hexValue(hexBuffer[7])<<12|(long)hexValue(hexBuffer[8])<<8|(long)hexValue(hexBuffer[9])<<4|(long)hexValue(hexBuffer[10]));
		}else if('t'==mark){
			readFully(hexBuffer,12);
			value|=((long)hexValue(hexBuffer[0])<<44|(long)hexValue(hexBuffer[1])<<40|(long)hexValue(hexBuffer[2])<<36|(long)hexValue(hexBuffer[3])<<32|(long)hexValue(hexBuffer[4])<<28|(long)hexValue(hexBuffer[5])<<24|(long)hexValue(hexBuffer[6])<<20|(long)hexValue(hexBuffer[7])<<16|(long)hexValue(hexBuffer[8])<<12|(long)hexValue(hexBuffer[9])<<8|(long)hexValue(hexBuffer[10])<<4|(long)hexValue(hexBuffer[11]));
		}else if('u'==mark){
			readFully(hexBuffer,13);
			value|=((long)hexValue(hexBuffer[0])<<48|(long)hexValue(hexBuffer[1])<<44|(long)hexValue(hexBuffer[2])<<40|(long)hexValue(hexBuffer[3])<<36|(long)hexValue(hexBuffer[4])<<32|(long)hexValue(hexBuffer[5])<<28|(long)hexValue(hexBuffer[6])<<24|(long)hexValue(hexBuffer[7])<<20|(long)hexValue(hexBuffer[8])<<16|(long)hexValue(hexBuffer[9])<<12|(long)hexValue(hexBuffer[10])<<8|(long)hexValue(hexBuffer[11])<<4|(long)hexValue(hexBuffer[12]));
		}else if('v'==mark){
			readFully(hexBuffer,14);
			value|=((long)hexValue(hexBuffer[0])<<52|(long)hexValue(hexBuffer[1])<<48|(long)hexValue(hexBuffer[2])<<44|(long)hexValue(hexBuffer[3])<<40|(long)hexValue(hexBuffer[4])<<36|(long)hexValue(hexBuffer[5])<<32|(long)hexValue(hexBuffer[6])<<28|(long)hexValue(hexBuffer[7])<<24|(long)hexValue(hexBuffer[8])<<20|(long)hexValue(hexBuffer[9])<<16|(long)hexValue(hexBuffer[10])<<12|(long)hexValue(hexBuffer[11])<<8|(long)hexValue(hexBuffer[12])<<4|(long)hexValue(hexBuffer[13]));
		}else if('w'==mark){
			readFully(hexBuffer,15);
			value|=((long)hexValue(hexBuffer[0])<<56|(long)hexValue(hexBuffer[1])<<52|(long)hexValue(hexBuffer[2])<<48|(long)hexValue(hexBuffer[3])<<44|(long)hexValue(hexBuffer[4])<<40|(long)hexValue(hexBuffer[5])<<36|(long)hexValue(hexBuffer[6])<<32|(long)hexValue(hexBuffer[7])<<28|(long)hexValue(hexBuffer[8])<<24|(long)hexValue(hexBuffer[9])<<20|(long)hexValue(hexBuffer[10])<<16|(long)hexValue(hexBuffer[11])<<12|(long)hexValue(hexBuffer[12])<<8|(long)hexValue(hexBuffer[13])<<4|(long)hexValue(hexBuffer[14]));
		}else if('x'==mark){
			// 'x' with 16 digits fills all 64 bits, so "xFFFFFFFFFFFFFFFF" reads -1L.
			readFully(hexBuffer,16);
			value|=((long)hexValue(hexBuffer[0])<<60|(long)hexValue(hexBuffer[1])<<56|(long)hexValue(hexBuffer[2])<<52|(long)hexValue(hexBuffer[3])<<48|(long)hexValue(hexBuffer[4])<<44|(long)hexValue(hexBuffer[5])<<40|(long)hexValue(hexBuffer[6])<<36|(long)hexValue(hexBuffer[7])<<32|(long)hexValue(hexBuffer[8])<<28|(long)hexValue(hexBuffer[9])<<24|(long)hexValue(hexBuffer[10])<<20|(long)hexValue(hexBuffer[11])<<16|(long)hexValue(hexBuffer[12])<<12|(long)hexValue(hexBuffer[13])<<8|(long)hexValue(hexBuffer[14])<<4|(long)hexValue(hexBuffer[15]));
		}else{
			// Other markers, including the int encoding the writer uses for values within
			// ±0x7FFFFFFF, go to readHexInt with mark still set; "pFFFFFFFB" gives -5, which
			// widens to -5L.
			return readHexInt();
		}
		mark=0;
		return value;
	}

}
