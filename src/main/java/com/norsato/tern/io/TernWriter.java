/*
 * Encodes values on an OutputStream as marker characters, uppercase hex digits and UTF-8 bytes,
 * the format TernReader parses. Ints go through writeLength and longs through writeLong, and both
 * pick a length letter by magnitude. Strings, dates, doubles and objects are written as
 * length-prefixed UTF-8 after a T or M marker, and byte arrays as hex pairs between X and O.
 * Nulls, empty strings and arrays, and zero are written as a lone N.
 */
package com.norsato.tern.io;

import com.norsato.tern.TernObject;
import com.norsato.tern.cache.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Tern序列化输出算法
 *
 */
public final class TernWriter implements TernOutput {
	
	final OutputStream output;

	public TernWriter(OutputStream output){
		this.output=output;
	}

	@Override
	public final void writeShort(short value) throws IOException {
		int i=value;
		// e.g. -1 becomes 0xFFFF and is written "lFFFF"; the reader's short cast turns 65535 back
		// into -1.
		if(i<0) {//如果是负数，则变成正数
			i+=0x10000;
		}
		writeLength(i);
	}

	@Override
	public final void write(int value) throws IOException {
		writeLength(value);
	}

	/**
	 * 写入字符串。只支持java的字符串，即unicode。
	 * T标志。如果为空或null，则写N标志。
	 */
	@Override
	public final void write(String value) throws IOException {
		if(value==null || value.length()==0){
			writeChar('N');
		}else{
			writeChar('T');
			writeUtf8(value);
		}
	}

	private final void writeUtf8(String s) throws IOException {
		byte[] bs=s.getBytes("utf-8");
		// The length counts UTF-8 bytes, not chars, which is what readUtf8 expects.
		writeLength(bs.length);
		writeRaw(bs,0,bs.length);
	}

	/**
	 * 写入字节数组。
	 * X标志，O标志。空或null，则写N标志。
	 * len为长度值。
	 */
	@Override
	public final void writeBytes(byte[] bs, int len) throws IOException {
		if(bs==null || len==0){
			writeChar('N');
			return;
		}
		// Only the first len bytes are written; a len past the array end is refused.
		if(0+len>bs.length){
			throw new IndexOutOfBoundsException("offset over size!");
		}
		
		writeChar('X');
		// Each byte becomes two hex digits, high nibble first, e.g. 0x3C gives "3C".
		for(int i=0,il=0+len;i<il;i++){
			writeByte(toHexDigit((byte)(0x0f&(bs[i]>>4))));
			writeByte(toHexDigit((byte)(0x0f&(bs[i]))));
		}
		writeChar('O');
		writeChar('\n');
	}

	/**
	 * 写入TernObject。
	 * M标志。空或null，则写N标志。
	 */
	@Override
	public final void writeObject(TernObject value) throws IOException {
		if(value==null){
			writeChar('N');
		}else{
			writeChar('M');
			writeUtf8(value.toString());
		}
	}
	
	private final void writeRaw(byte[] buf,int offset,int size) throws IOException {
		output.write(buf,offset,size);
	}

	private final void writeByte(byte b) throws IOException {
		output.write(b);
	}
	
	private final void writeChar(char c) throws IOException {
		output.write((byte) c);
	}

	/*
	 * 值为0时，写N标志。否则：
	 * 值大于等于0x10000000或小于0，写入8个十六进制字符，以p标志；
	 * 否则按有效位数写入7至2个十六进制字符，分别以o、n、m、l、k、j标志；
	 * 小于0x10时，只写入1个十六进制字符，不带标志。
	 */
	private final void writeLength(int value) throws IOException {
		if(0==value){
			writeChar('N');
			return;
		}
		// The eight digits of value, most significant first; each branch writes only the trailing
		// digits that carry the value.
		byte[] pairs=new byte[] {
			toHexDigit((byte) (value>>28)),toHexDigit((byte) (value>>24)),
			toHexDigit((byte) (value>>20)),toHexDigit((byte) (value>>16)),
			toHexDigit((byte) (value>>12)),toHexDigit((byte) (value>>8)),
			toHexDigit((byte) (value>>4)),toHexDigit((byte) (value))};

		// Negative values need all 8 digits, e.g. -1 gives "pFFFFFFFF".
		if(value>=0x10000000||value<0){
			writeChar('p');
			writeRaw(pairs,0,8);
		}else if(value>=0x1000000){
			writeChar('o');
			writeRaw(pairs,1,7);
		}else if(value>=0x100000){
			writeChar('n');
			writeRaw(pairs,2,6);
		}else if(value>=0x10000){
			writeChar('m');
			writeRaw(pairs,3,5);
		}else if(value>=0x1000){
			writeChar('l');
			writeRaw(pairs,4,4);
		}else if(value>=0x100){
			// e.g. 500 = 0x1F4 is written "k1F4".
			writeChar('k');
			writeRaw(pairs,5,3);
		}else if(value>=0x10){
			writeChar('j');
			writeRaw(pairs,6,2);
		}else{
			// Below 0x10 the single digit goes out with no letter, and the reader takes a bare hex
			// digit as the whole value.
			writeRaw(pairs,7,1);
		}
	}
	
	private final static byte toHexDigit(byte b) {
		// Keeps only the low nibble, so callers can pass shifted values, and maps 10..15 to
		// uppercase A..F, the letters the reader's hexValue decodes.
		b = (byte)(b&0xf);
		if(b>9){
			b+=('A'-10);
		}else{
			b+='0';
		}
		return b;
	}

	/**
	 * 写入日期对象。
	 * 如果为null，则写N标志。否则，先转换为字符串再写入。
	 */
	@Override
	public final void writeDate(Date value) throws IOException {
		if(value==null){
			writeChar('N');
		}else{
			write(StringUtil.formatDate(value));
		}
	}

	/**
	 * 写入长整型。
	 * 如果值为0，或在-0x7FFFFFFF至0x7FFFFFFF之间，则按整型数值写入。
	 * 否则，值大于等于0x1000000000000000或小于0，则写入16个十六进制字符，以x标志；
	 * 否则按有效位数写入15至9个十六进制字符，分别以w、v、u、t、s、r、q标志。
	 */
	@Override
	public final void writeLong(long value) throws IOException {
		int intValue=(int) value;
		// Values within ±0x7FFFFFFF survive the int cast unchanged and share the int encoding;
		// -0x80000000 falls through to the 16-digit form.
		if(0L==value||(value>0L&&value<=0x7FFFFFFFL)||(value<0L&&value>=-0x7FFFFFFFL)){
			writeLength(intValue);
			return;
		}
		byte[] pairs=new byte[] {
			toHexDigit((byte) (value>>60)),toHexDigit((byte) (value>>56)),
			toHexDigit((byte) (value>>52)),toHexDigit((byte) (value>>48)),
			toHexDigit((byte) (value>>44)),toHexDigit((byte) (value>>40)),
			toHexDigit((byte) (value>>36)),toHexDigit((byte) (value>>32)),
			toHexDigit((byte) (value>>28)),toHexDigit((byte) (value>>24)),
			toHexDigit((byte) (value>>20)),toHexDigit((byte) (value>>16)),
			toHexDigit((byte) (value>>12)),toHexDigit((byte) (value>>8)),
			toHexDigit((byte) (value>>4)),toHexDigit((byte) (value))};
		
		if(value>=0x1000000000000000L||value<0L){
			writeChar('x');
			writeRaw(pairs,0,16);
		}else if(value>=0x100000000000000L){
			writeChar('w');
			writeRaw(pairs,1,15);
		}else if(value>=0x10000000000000L){
			writeChar('v');
			writeRaw(pairs,2,14);
		}else if(value>=0x1000000000000L){
			writeChar('u');
			writeRaw(pairs,3,13);
		}else if(value>=0x100000000000L){
			writeChar('t');
			writeRaw(pairs,4,12);
		}else if(value>=0x10000000000L){
			writeChar('s');
			writeRaw(pairs,5,11);
		}else if(value>=0x1000000000L){
			writeChar('r');
			writeRaw(pairs,6,10);
		}else{
			// The remaining range, 0x80000000 up to 0xFFFFFFFFF, takes 9 digits, e.g. 2147483648
			// is written "q080000000".
			writeChar('q');
			writeRaw(pairs,7,9);
		}
	}

	/**
	 * 写入双精度浮点型。
	 */
	@Override
	public final void writeDouble(double value) throws IOException {
		// Written as the text of Double.toString in a T string; readDouble parses it back.
		write(Double.toString(value));
	}
}
