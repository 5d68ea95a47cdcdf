/*
 * Splits a source string on a delimiter string, moving one shared position forward so each call
 * continues where the last one stopped. parse sets the source, the delimiter, an optional end
 * bound and the trim and blank-token flags. nextToken then calls _nextToken, which cuts up to the
 * next delimiter and sets the end flag on the last piece. nextToken(String) and getRemain read
 * from the same position, and toStringArray collects whatever tokens are left.
 */
package world.dragon.util;

import java.io.Closeable;
import java.util.List;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;

/** 簡単な文字列のトークナイザです。
 * 基本的には処理した区間分を継続して次に利用可能です。
 * 区切り文字列は String で指定します。
 * <br>
 * 基本的に利用者のインスタンスは利用しません。
 * どうしてもインスタンスを取得する必要がある場合のみ利用します。
 * <br>
 * 人が思い通りのリミットでscanを止めたい場合は nextToken( String delim ) を
 * 使えばその場所で delim で区切られたトークンを取得できる。
 */
public final class SimpleStringTokenizer implements Closeable
{

  //__FIELDS__________________//CONSTANTS

  /** 構造のデバッグを行う場合に指定。 */
  public final static boolean      DEBUG = false ;

  /** インスタンス取得
   */
  public final static SimpleStringTokenizer    getInstance()
  {
    // Each call gives a new instance, which reports no tokens until parse is called.
    return new SimpleStringTokenizer() ;
  }

  //  CLASS - CONTEXT

  // ソース文字列
  private String     sSource = null ;
  // 区切り文字列
  private String     sDelim = null ;
  // 現在のポインタ
  private int      index = 0 ;
  // ソースサイズ
  private int      iSourceSize = 0 ;
  // ソースライン終了チェックフラグ
  private boolean      flagReachEnd = false ;
  // end point
  private int      endIndex = 0 ;

  /**
   * Every parse of a non-empty source overwrites these; an empty or null source leaves them and
   * the rest of the state unchanged.
   */
  boolean trim = true ;
  boolean containBlank = true ;

  //__CONSTRUCTOR______________________________//

  // コンストラクタ
  private SimpleStringTokenizer()
  {
    sSource = null ;
    sDelim = null ;
    index = -1 ;
    iSourceSize = -1 ;
    flagReachEnd = true ;
    endIndex = -1 ;
  }

  //__METHODS_________________//MEMBER

  /** close **/
  public final void  close()
  {
    ;;;
  }

  /** 内部情報をクリアし、新しい情報を格納します。
   * @param     src 検索したいソース文字列
   * @param     delimit 区切り文字
   */
  public final void  parse( String src , String delimit )
  {
    parse( src , delimit , true , true );
  }

  /** 内部情報をクリアし、新しい情報を格納します。 今回のソースがsource
   *
   * @param     src 検索したいソース文字列
   * @param     delimit 区切り文字
   * @param     trim spaceをtrimするかどうか
   * @param     containBlank 途中のトークンが存在しない場合空白を含めるかどうか
   */
  public final void  parse( String src , String delimit , boolean trim , boolean containBlank )
  {
    parse( src , delimit , 0 , src == null ? 0 : src.length() , trim , containBlank );
  }

  /** 内部情報をクリアし、新しい情報を格納します。
   *
   * @param     src 検索したいソース文字列
   * @param     delimit 区切り文字
   * @param     s start point.
   * @param     e end point.
   * @param     trim spaceをtrimするかどうか
   * @param     containBlank 途中のトークンが存在しない場合空白を含めるかどうか
   */
  public final void  parse( String src , String delimit , int s , int e , boolean trim , boolean containBlank )
  {
    // The order check applies only to a positive end, since a non-positive end is read as the
    // source length.
    if ( e > 0 && s >= e )
    {
      throw new RuntimeException( "start point is larger then end point:" +
        String.valueOf( s ) + "/" + String.valueOf( e ) );
    }
    else if ( delimit == null || delimit.length() < 1 )
    {
      throw new RuntimeException( "DELIM IS NULL OR ZERO LENGTH" ) ;
    }
    else if ( src == null || src.length() < 1 )
    {
      flagReachEnd = true ;
      return ;
    }
    // else
    sSource = src ;
    sDelim = delimit ;
    index = s ;
    iSourceSize = sSource.length() ;
    flagReachEnd = false ;
    endIndex = ( e <= 0 ) ? iSourceSize : e ;
    this.trim = trim ;
    this.containBlank = containBlank ;
  }

  /** 現在の位置を一文字目にセットします。
   */
  public final void  rewind()
  {
    // Goes back to character 0, not to the start point given to parse, and keeps the end bound.
    index = 0 ;
    flagReachEnd = false ;
  }

  /** まだ取得可能なトークンが存在するかチェックします。
   * @return      次回のnextTokenでトークンを取得可能な場合trueを返します。
   */
  public final boolean  hasMoreTokens()
  {
    if ( this.flagReachEnd )
    {
      return false ;
    }
    return true ;
  }

  /** 取得した文字数を返します。
   * この数は nextToken()をコールするたびに加算されて行きます。
   */
  public final int  getCurrentIndex()
  {
    return index ;
  }

  /** 次のトークンを取得します。
   * 次の区切り文字を発見するか、最後に達した場合はそれまで取得した全ての文字列を返します。
   *
   * @return        終わりに達した場合はnullが返ります。
   */
  public final String  nextToken()
  {
    // Blank pieces are skipped when containBlank is false, so hasMoreTokens can be true while this
    // returns null: for "a,," the second call meets only blanks and ends.
    while ( ! flagReachEnd )
    {
      String  val = this.trim ? StringUtils.trim( this._nextToken() ) : this._nextToken() ;
      int  c = val.length() ;
      if ( c > 0 || this.containBlank )
      {
        return val ;
      }
    }
    return null ;
  }

  /** 残りを取得します。
   *
   * @return        終わりの場合はnullが返ります。
   */
  public final String getRemain()
  {
    // Runs to the end of the whole source, ignoring the end bound.
    return this.flagReachEnd ? null : sSource.substring(index);
  }

  /** 次のトークンを返します。最後のトークンでは終了フラグを立てます。
   */
  private final String  _nextToken()
  {
    int  idx = sSource.indexOf( sDelim , index ) ;
    String  returnValue = null ;
    // A delimiter starting past endIndex counts as absent: for "ab,c" with end 1 the only token is
    // "a".
    if ( idx < 0 || idx > endIndex )
    {
      flagReachEnd = true ;
      // A source ending with the delimiter yields a final blank token: "a," gives "a" and then "".
      returnValue = ( index == iSourceSize ) ?
        Constant.BLANK_STRING :
        sSource.substring( index > endIndex ? index - sDelim.length() : index , endIndex ) ;
    }
    else
    {
      returnValue = ( index == idx ) ?
        Constant.BLANK_STRING :
        sSource.substring( index , idx ) ;
      // Skipping the whole delimiter lets multi-character delimiters work and makes adjacent
      // delimiters give blank tokens.
      index =  idx + sDelim.length() ;
    }
    return returnValue ;
  }

  /** 次のトークンを user 指定の delim を使って区切り、返します。
   * @param     delim 区切り文字
   */
  public final String  nextToken( final String delim )
  {
    if ( flagReachEnd )
    {
      return null ;
    }
    // The caller's delimiter is used for this call only, without the end bound, trim or
    // containBlank; it moves the shared position, so a later nextToken() continues after it.
    int  idx = sSource.indexOf( delim , index ) ;
    String  returnValue = null ;
    if ( idx < 0 )
    {
      flagReachEnd = true ;
      returnValue = ( index == iSourceSize ) ?
        Constant.BLANK_STRING :
        sSource.substring( index ) ;
    }
    else
    {
      returnValue = ( index == idx ) ?
        Constant.BLANK_STRING :
        sSource.substring( index , idx ) ;
      index =  idx + delim.length() ;
    }
    return returnValue ;
  }

  /** to a string array.
   */
  public final String[]  toStringArray()
  {
    List<String>  list = null;
    try
    {
      // The list is pooled and recycled in finally, after toArray has copied it into the result.
      list = ResourceContext.getList();
      while( this.hasMoreTokens() )
      {
        String  val =  this.nextToken();
        if ( val == null ) continue;
        list.add( val );
      }
      return list.toArray( new String[list.size()] );
    }
    finally
    {
      ResourceContext.recycleList( list );
    }
  }

  /** static to a string array.
   */
  public final static String[]  toStringArray( String src , String delim , boolean trim , boolean containBlank )
  {
    SimpleStringTokenizer  token = null;
    try
    {
      token = getInstance();
      token.parse( src , delim , trim , containBlank );
      return token.toStringArray();
    }
    finally
    {
      ObjectFinalizer.close( token );
    }
  }

}
