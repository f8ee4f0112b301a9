package unnamed;

public final class CompactText
{


	/**
	 * data holds either one byte per char or two big-endian bytes per char, starting at offset.
	 */
	byte[] data;
	int offset;    
	/**
	 * Length is counted in chars, not bytes, so it caps a text at 32767 chars.
	 */
	short length; 
	/**
	 * Low seven bits hold the encoding (0 means two bytes per char); the high bit marks an owned
	 * buffer.
	 */
	byte flags; 
	private byte[] digits;
	
	public CompactText()
	{
	}
	
	public CompactText(String str)
	{
		/* fixed (not owned) buffer with single byte encoding */
		flags = 1; offset = 0; length = (short)str.length(); data = new byte[length];
		// Chars above 127 are stored through CharMap's code page, as modifyChar does.
		for (int c=0;c < length;c++) { data[c] = (byte)((str.charAt(c)>127)?CharMap.encode((short)str.charAt(c)):str.charAt(c)); }
	} 
	
	public CompactText(int size, int encoding)
	{
		/* high bit of flags marks an owned, modifiable buffer */
		flags = (byte)(encoding|0x80); data = new byte[(encoding==0)?(size << 1):size]; offset = 0; length = 0;
	}
	
	private boolean isOwned() { if ((flags&~0x7F)!=0) return true; else return false; }
	
	public final CompactText appendText(CompactText text)
	{
		/* don't allow modification on fixed buffer */
		if (!isOwned()) return this;
		
		/* extract encodings */
		byte a_enc = (byte)(flags&0x7F), b_enc;
		// Mixed encodings are accepted only when the source is single byte or this buffer is
		// two-byte.
		if ((b_enc = (byte)(text.flags&0x7F))!=a_enc && b_enc!=1 && a_enc!=0) return this;
		
		// Appends write at the current end; there is no growth, so the buffer must already fit.
		int dest_pos = offset+((a_enc==0)?(length << 1):length);
		copyChars(text.data,text.offset,data,dest_pos,text.length,b_enc,a_enc); length += text.length;
		
		return this;
	}
	
	public final CompactText appendString(String str)
	{
		/* don't allow modification on fixed buffer */
		if (!isOwned()) return this;
		
		// Length is raised first so modifyChar can write past the old end.
		short orig_length = length; length += str.length();
		for (int c=0;c < str.length();c++) { char chr = str.charAt(c); modifyChar(orig_length+c,(short)chr); }
		
		return this;
	}
	
	public final CompactText appendInt(int i)
	{
		/* don't allow modification on fixed buffer */
		if (!isOwned()) return this;
		
		/* buffer is used as temporary, initialized only when required */
		if (digits==null) digits = new byte[11];
	   	
		/* conversion of integer to char array */
    	long u; u = (i< 0)?-(long)i:i; int j; int n;
       	// Digits are filled right to left; n ends at the leftmost nonzero digit, so 0 gives n=10
       	// and a single '0'.
       	for (n=10 , j = 10; j>=0; j--) { digits[j] = (byte)('0'|(u%10)); u /= 10; if (digits[j]!='0') n = j; }
		// Widening to long before negating lets Integer.MIN_VALUE convert without overflow.
		if (i<0) { n--; digits[n] = (byte)'-'; }
		// Digits run from n to index 10, so "-42" gives n=8 and len=3.
		short len = (short)((10-n)+1); byte enc = (byte)(flags&0x7F); int dest_pos = offset+((enc==0)?(length << 1):length);
		copyChars(digits,n,data,dest_pos,len,1,enc); length += len;
		
		return this;
	}
	
	public final char charAt(int pos) 
	{ 
		short chr;
		// In single-byte encodings, units above 127 are mapped through CharMap; two-byte units are
		// returned as they are.
		if ((chr=rawUnitAt(pos))>127 && (flags&0x7F)!=0) return (char)CharMap.decode(chr); 
		return (char)chr;
	}
	
	final short rawUnitAt(int pos)
	{
		// Two-byte units are read big-endian, high byte first.
		if ((flags&0x7F)==0) {int p = offset+(pos << 1); return (short)(((data[p]&0xFF) << 8)|(data[p+1]&0xFF)); }
		else  return (short)(data[offset+pos]&0xFF);
	}
	
	private void modifyChar(int pos, short chr) 
	{ 
		/* verify encoding and return if buffer is not owned */
		byte enc = (byte)(flags&0x7F); if (!isOwned()) return;
		
		while (true)
		{
			if (chr>127 && enc!=0) chr = CharMap.encode(chr); 
    		int dest_pos = offset+((enc==0)?(pos << 1):pos);
    		/* store unicode if required */
			if (enc==0) data[dest_pos++] = (byte)(chr >> 8); data[dest_pos] = (byte)chr;
			break;
		}
	}
	
	
	/**
	 * A backslash followed by a char from '0' to 'Z' inserts args[c-'0'], and a doubled backslash
	 * keeps one backslash.
	 */
	private CompactText expandEscapes(CompactText args[])
	{
		/* builds a new text, replacing backslash-digit escapes with the given texts */
		byte a_enc = (byte)(flags&0x7F); CompactText text = new CompactText(); text.flags = a_enc; text.offset = 0;
		/* expand output buffer size by calculating text length */
		int m = 0;
		// Each insert is counted as its length minus 2, the size of the escape it replaces.
		for (int c=0;c < args.length;c++) { if (args[c]!=null) { m += args[c].length-2;
			byte b_enc = (byte)(args[c].flags&0x7F);
			/* switch to two byte encoding if encodings differ */
			if (b_enc!=text.flags && b_enc!=1) text.flags = 0;
		}}
		
		byte shift = (text.flags==0)?(byte)1:0;
		if (m<0) m = 0; text.data = new byte[(length+m) << shift];
		
		byte shift_A = (a_enc==0)?(byte)1:(byte)0;
		
		/* process all buffer characters */
		int rpos = 0, base_off = 0;
		for (int pos=0;pos < length;pos++)
		{
			/* extract source offset */
			int src_pos = offset+((a_enc==0)?(pos << 1):pos); short c;
			if (a_enc==0) { c = (short)(((data[src_pos]&0xFF) << 8)|(data[src_pos+1]&0xFF)); } else  c = (short)(data[src_pos]&0xFF); 
			
			if (c=='\\')
			{
				
				/* copy text before this pos to the output */
				short nlen = (short)(pos-base_off);
				// The estimate can be too small, so the output is grown before each copy.
				if (rpos+(nlen << shift) > text.data.length) {
					byte[] p = new byte[rpos+(nlen << shift)]; 
					System.arraycopy(text.data,0,p,0,rpos); text.data = p; p = null; }
				
				rpos += copyChars(data,offset+((base_off) << shift_A),text.data,rpos,nlen,a_enc,text.flags);
				
				// Without a following char, the lone trailing backslash is left for the final
				// copy.
				base_off = (pos++);
				/* stop at the end of the processed text */
				if (pos>=length) break;
				
				src_pos += 1 << shift_A;
				/* process next char */
				if (a_enc==0) { c = (short)(((data[src_pos]&0xFF) << 8)|(data[src_pos+1]&0xFF)); } else  c = (short)(data[src_pos]&0xFF); 
				
				/* escaped backslash is kept */
				if (c=='\\') { base_off = pos; }
				/* is parameter..insert */
				else if (c>='0' && c<='Z') 
				{
					// A code with no matching entry in args, or a null entry, throws.
					CompactText ins = args[c-'0'];	
					if (rpos+(ins.length << shift) > text.data.length) { 
						byte[] p = new byte[rpos+(ins.length << shift)]; 
						System.arraycopy(text.data,0,p,0,rpos); text.data = p; p = null; }
			
					rpos += copyChars(ins.data,ins.offset,text.data,rpos,ins.length,(byte)(ins.flags&0x7F),text.flags);
					base_off = pos + 1;
				}
			}
		}
		
		short nlen = (short)(length-base_off);
		if (rpos + (nlen << shift) > text.data.length) {
			byte[] p = new byte[rpos+(nlen << shift)]; 
			System.arraycopy(text.data,0,p,0,rpos); text.data = p; p = null; }		
		
		rpos+=copyChars(data,offset+((base_off) << shift_A),text.data,rpos,nlen,a_enc,text.flags);
		// The output is trimmed to the bytes actually written.
		if (rpos<text.data.length) { byte[] p =new byte[rpos]; System.arraycopy(text.data,0,p,0,rpos);
			text.data = p; p = null; }
		
		// The length in chars comes from the byte count, halved for two-byte output.
		text.length = (short)(rpos >> shift);
        
		return text; 
	}
	
	public final String toString() { 
		StringBuffer text = new StringBuffer(length); 
		for (int c=0;c < length;c++) text.append(charAt(c)); 
		return text.toString(); }
	
	public final int length() { return length; }
	public final int getEncoding() { return flags&0x7F; }
	/**
	 * Both format helpers treat this text as a template, so an argument is inserted only at a "\0"
	 * escape.
	 */
	public final CompactText formatString(String str) { return expandEscapes(new CompactText[] {new CompactText(str)}); }
	public final CompactText formatText(CompactText text) { return expandEscapes(new CompactText[] {text}); }
	
	public final void clear() { if (!isOwned()) return; length = 0; }
	
	private static int copyChars(byte[] src, int src_offset, byte[] dest, int pos, short len, int enc_src, int enc_dest)
	{
		int size = (enc_dest==0)?(len << 1):(len);
		// A direct copy works for equal encodings, or for single-byte source into any single-byte
		// destination.
		if (enc_src==enc_dest || enc_src==1 && enc_dest!=0) { System.arraycopy(src,src_offset,dest,pos,size); }
		/* convert encodings if it is needed */
		else
		{
			int src_pos = src_offset; short c;
			for (int j = src_pos; j < src_pos+len; j++)
			{
				// Otherwise single-byte source is widened to two big-endian bytes, decoding units
				// above 127.
				if ((c=(short)(src[j]&0xFF))>127) { c = CharMap.decode(c); } dest[pos++] = (byte)(c >> 8); dest[pos++] = (byte)c;
			}
		}
		
		return size;
	}
	


}
