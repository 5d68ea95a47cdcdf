/*
 * Stores properties whose values may use ${...} to refer to keys already stored, expanding them on
 * put. valueMap holds the results, while fixedMap and removeKeys hold values re-applied and keys
 * dropped around every load. With loadSystemProperty set, each load starts from the environment
 * and system properties. Every load path ends in load(InputStream), which rebuilds valueMap, and
 * get reads a file given to load(File) again whenever its modification time changes.
 */
package world.dragon.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.logging.CommonLogGW;
import world.dragon.template.CommonTemplateUtil;

/** 表現値の組合わせが可能なプロパティ処理を行うクラスです。
 * このプロパティ値は２段階のステージで表現値の変換処理が行われます。
 * １段目は（指定された場合）システムプロパティを全て読み込み、２段目として
 * そのプロパティ群を基準にして処理を行うので、１行目と２行目で
 * ValueName1 ＝ Value1 ValueName2 = ${ValueName1}1 のような処理が
 * 可能になります。*/
public final class ValueChainedProperties
{
  //__FIELDS__________________________//members
  final ArrayMap<String,Object> valueMap;
  /** 固定値として登録された値を保持します。ロードのたびに最初に再設定されます。 */
  final  ArrayMap<String,Object> fixedMap;
  /**
   * Keys dropped from valueMap at the end of every load, after fixed values and file lines are
   * applied.
   */
  final ArrayList<String> removeKeys;
  final boolean loadSystemProperty;

  /**
   * Set by load(File); currentFileTime starts at -1, which no real modification time equals, so
   * the first check always reads the file.
   */
  File  resourceFile = null;
  long  currentFileTime = -1L;
  
  /**
   * Used by load(InputStream); a charset passed to any load also applies to later automatic
   * reloads.
   */
  String currentCharset = Constant.FILE_ENCODING;

  //__CONSTRUCTOR_____________________//

  /** 空のプロパティを構築します、コンストラクタです。 */
  public ValueChainedProperties(){this( false );}
  public ValueChainedProperties( boolean loadSystemProperty )
  {
    this.loadSystemProperty  =  loadSystemProperty;
    this.valueMap  =  new ArrayMap<String,Object>();
    this.fixedMap  =  new ArrayMap<String,Object>();
    this.removeKeys =  new ArrayList<String>();
    this.loadDefault();
  }

  //__GETTER_SETTER___________________//getter/setter
  public Map<String,Object>  getValueMap() { return valueMap; }

  /** 全ての値をクリアし、初期状態に戻します。 */
  public final void reset()
  {
    this.valueMap.clear();
    this.fixedMap.clear();
    this.removeKeys.clear();
    this.loadDefault();
  }

  /** load default environment value map. */
  private final void loadDefault()
  {
    if ( this.loadSystemProperty )
    {
      copySystemProperty( valueMap );
    }
  }

  /** load resource file if it was modified. */
  private final void checkResourceFile()
  {
    if ( resourceFile == null ) return;
    long  time  =  resourceFile.lastModified();
    // The time is recorded only after a successful read, so a failure is logged and retried on the
    // next get; a read that fails part-way leaves valueMap partly rebuilt.
    if ( time == this.currentFileTime ) return;
    InputStream inStream =  null;
    try
    {
      inStream  =  new FileInputStream( resourceFile );
      this.load( inStream );
      this.currentFileTime  =  time;
    }
    catch ( Throwable thw )
    {
      CommonLogGW.error( "CommonLogGW.loading.error" , thw );
      return;
    }
    finally
    {
      ObjectFinalizer.close ( inStream );
    }
  }

  public final void clearRemoveAttribute( String key )
  {
    // Only stops future removal; it does not bring back a value already removed.
    if ( this.removeKeys.contains( key ) ) this.removeKeys.remove( key );
  }

  /** この属性を消す設定をします。 */
  public final void registRemoveAttribute( String key )
  {
    // The key is dropped from both maps now and recorded so every later load drops it too.
    this.fixedMap.remove( key );
    this.valueMap.remove( key );
    if ( this.removeKeys.contains( key ) ) return;
    this.removeKeys.add( key );
  }

  /**
   * このキーを固定値として登録します。 ロードのたびに再設定されます。
   * 値が null の場合は削除指定になります。
   */
  public void registFixedAttribute( String key , Object value )
  {
    if ( value == null )
    {
      this.registRemoveAttribute( key );
      return;
    }
    this.fixedMap.put( key , value );
    // Fixed values are put again at the start of each load, before the file lines, so a file line
    // with the same key replaces the fixed value.
    this.put( key , value );
    if ( this.removeKeys.contains( key ) ) this.removeKeys.remove( key );
  }

  /** ${...} を展開した値を設定します。 */
  public Object  put( String key , Object value )
  {
    final String  src  = StringUtils.trim( value );
    // References resolve only against keys already in valueMap, so order matters: after a=1, the
    // line b=${a}2 stores "12".
    final String  convert = CommonTemplateUtil.getConvertString( src , valueMap , "${" , "}" , true );
    return this.valueMap.put( key , convert );
  }

  /** key に対応したプロパティの値を取得します。
   * @param   key キー文字列
   * @param   defaultValue 値がない場合の値
   * @return  プロパティの値を返します。キーがなければdefaultValueが返ります。
   */
  public synchronized Object  get( String key , Object defaultValue )
  {
    // A changed file is reloaded before the lookup; a missing key returns defaultValue.
    this.checkResourceFile();
    Object value = this.valueMap.get( key );
    if ( value == null ) return defaultValue;
    return value;
  }

  /**
   * ファイル名からプロパティのロードを行う。
   */
  public synchronized void load( File file )  throws IOException
  {
    this.load( file, Constant.FILE_ENCODING );
  }
  
  /**
   * ファイル名からプロパティのロードを行う。
   */
  public synchronized void load( File file, String charset )  throws IOException
  {
    // Read errors are caught and logged by checkResourceFile, not thrown from here.
    this.currentCharset  =  charset == null ? Constant.FILE_ENCODING : charset;
    this.resourceFile  =  file;
    this.checkResourceFile();
  }

  /**
   * Classからリソースのロードを行う。 基本的に最初にロードする際に利用する。
   * スレッドブルー済みです。
   * @param     clazz classオブジェクト
   * @param     resourceName リソース名
   * @return    正常ロードが得られたか否か
   */
  public synchronized boolean load( Class clazz , String resourceName )
  {
    return this.load( clazz, resourceName, Constant.FILE_ENCODING );
  }
  
  /**
   * Classからリソースのロードを行う。 基本的に最初にロードする際に利用する。
   * スレッドブルー済みです。
   * @param     clazz classオブジェクト
   * @param     resourceName リソース名
   * @param     charset
   * @return    正常ロードが得られたか否か
   */
  public synchronized boolean load( Class clazz , String resourceName , String charset )
  {
    this.currentCharset  =  charset == null ? Constant.FILE_ENCODING : charset;
    InputStream in = null;
    try
    {
      in = clazz.getResourceAsStream( resourceName );
      // A missing resource gives false quietly; read failures go to ExceptionGW.filterThrowable
      // and also give false.
      if ( in == null )
      {
        return false;
      }
      this.load( in );
      return true;
    }
    catch ( Throwable thw )
    {
      ExceptionGW.filterThrowable( -1 , "CommonLogGW.property.load.error:" + clazz.getName() + ":" + resourceName , thw );
      return false;
    }
    finally
    {
      ObjectFinalizer.close( in );
    }
  }

  /**
   * InputStreamからプロパティのロードを行う。
   * StringTokenizer はデリミタが複数削除されるので利用しません。
   */
  public synchronized void load( InputStream inStream )  throws IOException
  {
    // A load replaces rather than merges: it restarts from the defaults, then re-applies fixed
    // values before reading any lines.
    valueMap.clear();
    this.loadDefault();
    for ( Map.Entry<String,Object> entry  :  this.fixedMap.entrySet() )
    {
      this.put( entry.getKey() , entry.getValue() );
    }
    BufferedReader reader  =  new BufferedReader( new InputStreamReader( inStream , currentCharset ) );
    StringBuffer  buffer  =  new StringBuffer();
    String  line  =  null;
    boolean blockComment  =  false;
    while( ( line = reader.readLine() ) != null )
    {
      if ( line.startsWith( "#" ) ) continue;
      else if ( line.startsWith( "/**" ) )
      {
        blockComment  =  !line.endsWith( "*/" );
        continue;
      }
      else if ( line.endsWith( "*/" ) )
      {
        blockComment  =  false;
        continue;
      }
      else if ( blockComment || ( line.length() == 0 && buffer.length() == 0 ) ) continue;
      else if ( line.endsWith( "\\" ) )
      {
        // A trailing backslash continues the statement with CRLF in place of the backslash, and
        // empty lines are kept while a statement is pending: "k = a\" followed by "b" stores
        // "a\r\nb".
        buffer.append( line.substring( 0 , line.length() - 1 ) );
        buffer.append( "\r\n" );
        continue;
      }
      buffer.append( line );
      String  statement  =  buffer.toString();
      buffer.setLength( 0 );
      // Only the first "=" splits, so any later ones stay in the value; a statement without "=" is
      // dropped.
      int idx = statement.indexOf( '=' );
      if ( idx < 0 ) continue;
      String key = statement.substring( 0 , idx ).trim();
      String value = statement.substring( idx + 1 ).trim();
      this.put( key , value );
    }
    for ( String key : this.removeKeys )
    {
      valueMap.remove( key );
    }
  }

  /** 現在の組合わせステートメントを返します。 */
  @Override
  public String toString()
  {
    return Descripter.makeDescription( valueMap );
  }

  /** 環境変数とシステムプロパティのマップを返します。 */
  public static final Map<String,Object>  getSystemEnv()
  {
    HashMap<String,Object> map =  new HashMap<String,Object>();
    copySystemProperty( map );
    return map;
  }

  /** 環境変数（キーは小文字）とシステムプロパティをコピーします。
   */
  public static final void copySystemProperty( Map<String,Object> target )
  {
    // Environment keys are lowercased and system properties are copied after them, so "HOME"
    // becomes "home" and a system property of that name replaces it.
    Map<String,String>  mapSystem  =  System.getenv();
    for ( Map.Entry<String,String> entry : mapSystem.entrySet() )
    {
      target.put( entry.getKey().toLowerCase(), entry.getValue() );
    }
    for ( Map.Entry<Object,Object> entry : System.getProperties().entrySet() )
    {
      target.put( entry.getKey().toString(), entry.getValue() );
    }
  }

}
