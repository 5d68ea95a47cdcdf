/*
 * Static helpers that fit strings to a fixed width or tidy line breaks, using pooled buffers from
 * ResourceContext that are returned in finally.
 */
package world.dragon.util;

import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;

/**
 * StringUtilsのStatic委譲クラスです。インスタンスは保持しません。
 */
public final class StringDigestDelegator
{
  
  
  /** 右側をスペースで埋めて len 文字にします。 */
  public static final String getRightLimittedString( String src , int len )
  {
    return getRightLimittedString( src , ' ' , len );
  }

  /**
   * 左側詰めの文字列を作成します。
   */
  public static final String getRightLimittedString( String src , char add , int len )
  {
    // A source of len characters or more is cut to len - 1 characters plus "~": "abcdef" and
    // "abcd" with len 4 both give "abc~".
    if ( src != null && src.length() >= len )
    {
      return src.substring( 0 , len - 1 ).concat( "~" );
    }
    // else
    StringBuffer  buffer = null;
    try
    {
      buffer  =  ResourceContext.getAppendable();
      appendRightLimittedString( buffer , src , add , len );
      return buffer.toString();
    }
    finally
    {
      ResourceContext.recycleAppendable( buffer );
    }
  }

  /**
   * 左側詰めの文字列を作成します。
   */
  public static final void appendRightLimittedString( StringBuffer buffer , String src , char add , int len )
  {
    if ( src != null && src.length() >= len )
    {
      buffer.append( src , 0 , len - 1 );
      buffer.append( '~' );
      return;
    }
    // else
    int c =  0;
    // Shorter text is padded on the right, so "ab" with len 5 becomes "ab" plus three pad
    // characters; null gives len pad characters.
    if ( src != null )
    {
      buffer.append( src );
      c = len - src.length();
    }
    else
    {
      c =  len;
    }
    for (int l = 0; l < c; l ++)
    {
      buffer.append( add );
    }
  }
  
  /** 行頭の空白・タブと空行を取り除き、改行を CRLF に揃えます。 */
  public static final String getLineDigestedString( String source )
  {
    if ( source == null ) return Constant.BLANK_STRING;
    final int length =  source.length();
    StringBuffer buffer  =  null;
    try
    {
      buffer  =  ResourceContext.getAppendable();
      // header stays true from the start of a line until a character other than space, tab, CR or
      // LF appears, so leading blanks are dropped.
      boolean header =  true;
      for ( int loop=0;loop<length;loop++ )
      {
        char elm =  source.charAt( loop );
        switch ( elm )
        {
          case ' ':{ if ( ! header ) buffer.append( elm );break; }
          case '\r':
          // CR and LF each give CRLF only after content, so a CRLF pair gives one CRLF and blank
          // lines vanish: "  a\r\n\r\n  b" becomes "a\r\nb".
          case '\n':{ if ( ! header ) buffer.append( '\r' ).append( '\n' );header =  true;break; }
          case '\t':{ if ( ! header ) buffer.append( "\t" );break; }
          default:{ buffer.append( elm );header =  false;break; }
        }
      }
      return buffer.toString();
    }
    finally
    {
      ResourceContext.recycleAppendable( buffer );
    }
  }


}
