package world.dragon.util;

import java.io.UnsupportedEncodingException;

import world.dragon.lang.Constant;
import world.dragon.logging.CommonLogGW;

/**
 * POJO객체로써 기본Charset셋과, 수신Charset셋, 발신Charset셋을 표현합니다.<br/>
 * charset에 대한 변환객체를 생성하는 것으로 수신, 발신 처리시마다 charset에 대해 점검을 하지 않아 연산속도를 높여줍니다.<br/>
 */
public final class CharsetConvertor
{
	/**
	 * Uses Constant.FILE_ENCODING for all three charsets, so both conversion flags are false and
	 * strings pass through unchanged.
	 */
	public static final CharsetConvertor DEFAULT = new CharsetConvertor();

	final String baseCharset;			//기본으로 사용하는 charset
	final String incomingCharset;		//내부로 들어오는 string용 charset
	final String outgoingCharset;		//외부로 전달되는 string용 charset

	final boolean flagInConvert;		//내부로 들어오는 string에 대해 base charset으로의 변환작업코드 수행여부
	final boolean flagOutConvert;		//외부로 전달되는 string에 대해 base charset에서 변환전달시 변환작업코드 수행여부

	private CharsetConvertor()
	{
		baseCharset = Constant.FILE_ENCODING;
		incomingCharset = Constant.FILE_ENCODING;
		outgoingCharset = Constant.FILE_ENCODING;

		flagInConvert = false;
		flagOutConvert = false;
	}
	
	public CharsetConvertor(String baseCharset, String incomingCharset, String outgoingCharset) throws Exception
	{
		// Arguments that StringUtils.isNull(…, true) rejects fall back to Constant.FILE_ENCODING.
		// Other names are trimmed before they are compared below.
		this.baseCharset = StringUtils.isNull(baseCharset,true) ? Constant.FILE_ENCODING : baseCharset.trim();
		
		this.incomingCharset = StringUtils.isNull(incomingCharset,true) ? Constant.FILE_ENCODING : incomingCharset.trim();
		this.outgoingCharset = StringUtils.isNull(outgoingCharset,true) ? Constant.FILE_ENCODING : outgoingCharset.trim();

		// Names are compared case-insensitively, so "utf-8" against "UTF-8" leaves conversion off.
		flagInConvert = ((this.baseCharset != null && this.incomingCharset != null) && 
			(!this.baseCharset.equalsIgnoreCase(this.incomingCharset)));
		
		flagOutConvert = ((this.baseCharset != null && this.outgoingCharset != null) && 
			(!this.baseCharset.equalsIgnoreCase(this.outgoingCharset)));
		
		try
		{
			// Encoding an empty string makes an unknown charset name fail once here with
			// UnsupportedEncodingException, instead of on each conversion. A charset is checked
			// only when its conversion is enabled.
			if(flagInConvert)
			{
				new String().getBytes(this.baseCharset);				
				new String().getBytes(this.incomingCharset);
			}
			if(flagOutConvert)
			{
				new String().getBytes(this.baseCharset);				
				new String().getBytes(this.outgoingCharset);
			}
		}catch(UnsupportedEncodingException e)
		{
			throw e;
		}
	}

	public final String getBaseCharset(){return baseCharset;}
	public final String getIncomingCharset(){return incomingCharset;}
	public final String getOutgoingCharset(){return outgoingCharset;}
	
	/**
	 * A null src yields Constant.BLANK_STRING, never null.
	 */
	public final String getEncodeString(String src)
	{
		if(src == null) return Constant.BLANK_STRING;
		if(flagOutConvert)
		{
			//외부로 전달되는 string에 대해 base charset에서 변환전달
			try
			{
				// Encodes with the base charset and decodes those bytes as the outgoing charset.
				// If this fails, the error is logged and src is returned unchanged.
				return new String(src.getBytes(baseCharset), outgoingCharset);
			}catch(UnsupportedEncodingException e)
			{
				CommonLogGW.error("stmt.str.convert.fail", e);
			}
		}
		return src;
	}

	public final String getDecodeString(String src)
	{
		if(src == null) return new String();
		if(flagInConvert)
		{
			try
			{
				// This is the reverse direction: encode as the incoming charset and decode as the
				// base charset. On failure src is returned unchanged.
				return new String(src.getBytes(incomingCharset), baseCharset);
			}catch(UnsupportedEncodingException e)
			{
				CommonLogGW.error("result.str.convert.fail", e);
			}
		}
		return src;
	}

}
// end of CharsetConvertor class
