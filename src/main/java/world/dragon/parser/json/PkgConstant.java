/*
 * Defines the byte codes of a JSON scanner state machine in three families: character classes
 * prefixed B_, actions prefixed C_ and states prefixed S_. Arrays group the character classes by
 * where they may occur: in names, in string bodies, after a backslash, in a unicode escape, and in
 * true, false and null. Each family counts up from 0 without gaps and gets its own
 * ClassConstantsMap, built from this interface and the family prefix. The interface is marked
 * deprecated.
 */
package world.dragon.parser.json;

import world.dragon.util.ClassConstantsMap;

@Deprecated
public interface PkgConstant {

  
  //--------------------------------------------------------------//
  // 문자 상수 
  final String ALPHABET="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * DIGIT starts at 1 and puts 0 last, so a character's index in it is not its value: '1' sits at
   * index 0 and '0' at index 9.
   */
  final String DIGIT   ="1234567890";

  //--------------------------------------------------------------//
  // BYTE COMMAND
  final byte B_COMMON    =  0;
  /**
   * The character class codes run from 0 to 32 with no gaps, 33 in all, so a new class keeps the
   * run unbroken only at 33.
   */
  final byte B_CHAR_DIGIT=  1;
  final byte B_CHAR_A    =  2;
  final byte B_CHAR_B    =  3;
  final byte B_CHAR_C    =  4;
  final byte B_CHAR_D    =  5;
  final byte B_CHAR_E    =  6;
  final byte B_CHAR_F    =  7;
  final byte B_CHAR_L    =  8;
  final byte B_CHAR_N    =  9;
  final byte B_CHAR_R    = 10;
  final byte B_CHAR_S    = 11;
  final byte B_CHAR_T    = 12;
  final byte B_CHAR_U    = 13;
  final byte B_CHAR_OTHER= 14;
  final byte B_PLUS      = 15;
  final byte B_MINUS     = 16;
  final byte B_DOUBLE_QUTOA = 17;
  final byte B_COLON     = 18;
  final byte B_COMMA     = 19;
  final byte B_POINT     = 20;
  final byte B_UNDER_BAR = 21;
  final byte B_EQUAL     = 22;
  final byte B_SOLIDUS   = 23;
  final byte B_REVERSE_SOLIDUS = 24;
  final byte B_OBJECT_START  = 25;
  final byte B_OBJECT_END    = 26;
  final byte B_ARRAY_START   = 27;
  final byte B_ARRAY_END     = 28;
  final byte B_SPACE_TAB     = 29;
  final byte B_CR_LF         = 30;
  final byte B_BRACE_START   = 31;
  final byte B_BRACE_END     = 32;
  
  /**
   * Classes allowed in a name: dot, underscore, digits, every letter class and B_CHAR_OTHER, with
   * no sign, space or punctuation.
   */
  final byte[] ARRAY_OF_NAME_LITTERAL={
    B_POINT, B_UNDER_BAR, B_CHAR_DIGIT, B_CHAR_A, B_CHAR_B, B_CHAR_C, B_CHAR_D, B_CHAR_E, B_CHAR_F,
    B_CHAR_L, B_CHAR_N  , B_CHAR_R, B_CHAR_S, B_CHAR_T, B_CHAR_U, B_CHAR_OTHER };
  
  /**
   * Classes allowed inside a string body, 30 of the 33; the three left out are B_DOUBLE_QUTOA,
   * B_REVERSE_SOLIDUS and B_CR_LF.
   */
  final byte[] ARRAY_OF_STRING_LITTERAL={
    B_COMMON, B_MINUS, B_PLUS  , B_POINT ,B_UNDER_BAR, B_SPACE_TAB, B_CHAR_DIGIT, B_CHAR_A, B_CHAR_B, B_CHAR_C, B_CHAR_D, B_CHAR_E, B_CHAR_F,
    B_CHAR_L, B_CHAR_N  , B_CHAR_R, B_CHAR_S, B_CHAR_T, B_CHAR_U, B_CHAR_OTHER, B_COLON, B_COMMA, B_EQUAL, B_SOLIDUS   , B_OBJECT_START,
    B_OBJECT_END, B_ARRAY_START, B_ARRAY_END, B_BRACE_START, B_BRACE_END};

  /**
   * Classes that may follow a backslash, one for each single-character JSON escape; u is not among
   * them.
   */
  final byte[] ARRAY_OF_ESCAPE_LITTERAL={
    //        quote
    B_DOUBLE_QUTOA,     // \"
    B_REVERSE_SOLIDUS,  // \\
    B_SOLIDUS     ,     // \/
    //         backspace, form feed
    B_CHAR_B     ,     // \b
    B_CHAR_F     ,     // \f
    //         line feed,carriage return,tab
    B_CHAR_N     ,     // \n
    B_CHAR_R     ,     // \r
    B_CHAR_T              // \t
  };

  /**
   * The digit class plus the classes for a to f, which are the characters a hex digit of a unicode
   * escape can take.
   */
  final byte[] ARRAY_OF_UNICODE_LITTERAL={
    B_CHAR_DIGIT, B_CHAR_A, B_CHAR_B, B_CHAR_C, B_CHAR_D, B_CHAR_E, B_CHAR_F 
  };
  
  //--------------------------------------------------------------//
  // primitive start 
  final byte[] ARRAY_OF_PRIMITIVE_START_LITTERAL ={
    B_CHAR_F ,     // f
    B_CHAR_N ,     // n
    B_CHAR_T ,     // t
  };
  
  /**
   * Letters that follow the first one: t is followed by r, u, e for true; f by a, l, s, e for
   * false; n by u, l, l for null.
   */
  final byte[] ARRAY_OF_PRIMITIVE_LITTERAL ={
    B_CHAR_R, // true
    B_CHAR_U,
    B_CHAR_E, 
    B_CHAR_A, // false 
    B_CHAR_L, 
    B_CHAR_S  
  };
  
  //--------------------------------------------------------------//
  final ClassConstantsMap BYTE=new ClassConstantsMap(PkgConstant.class,"B_");

  //--------------------------------------------------------------//
  // COMMAND 
  final byte C_SKIP           = 0;
  final byte C_ADD            = 1;
  final byte C_UNICODE_START  = 2;
  final byte C_UNICODE_ADD    = 3;
  final byte C_UNICODE_RAISE  = 4;
  final byte C_RAISE_ESCAPE   = 5;
  
  final byte C_CALLBACK_START       =  6;
  final byte C_CALLBACK_END         =  7;
  final byte C_RAISE_CALLBACK_FINISH=  8;
  final byte C_OBJECT_START         =  9;
  final byte C_OBJECT_END           = 10;
  final byte C_STRING_START         = 11;
  final byte C_STRING_END           = 12;
  final byte C_RAISE_ARRAY_SEP      = 13;
  final byte C_RAISE_PAIR_SEP       = 14;
  final byte C_ARRAY_START          = 15;
  final byte C_ARRAY_END            = 16;
  final byte C_NUMBER_START         = 17;
  final byte C_NUMBER_END           = 18;
  final byte C_PRIMITIVE_START      = 19;
  final byte C_PRIMITIVE_END        = 20;
  final byte C_PUSH_CURRENT_STATE   = 21;
  final byte C_PARSE_FINISH         = 22;

  final ClassConstantsMap COMMAND=new ClassConstantsMap(PkgConstant.class,"C_");
  
  //--------------------------------------------------------------//
  // STATE CONSTANT
  final byte S_ERROR          =  0; // ERROR STATE
  /**
   * States count from S_ERROR at 0 up to 14 with no gaps; S_ERROR shares its value with the
   * default of every element of a new Java byte array.
   */
  final byte S_START          =  1;
  final byte S_FINISH         =  2;
  final byte S_REQ_SIGLE_ESCAPE= 3;
  final byte S_REQ_OBJECT      = 4;
  final byte S_REQ_BRACE_START = 5;
  
  final byte S_IN_CALLBACK = 6;
  final byte S_IN_STRING   = 7;
  final byte S_IN_NUMBER   = 8;
  final byte S_IN_PRIMITIVE= 9;
  final byte S_ESCAPE      =10;
  
  final byte S_UNICODE     =11;
  final byte S_UNICODE1    =12;
  final byte S_UNICODE2    =13;
  final byte S_UNICODE3    =14;
  
  final ClassConstantsMap STATE=new ClassConstantsMap(PkgConstant.class,"S_");

}
