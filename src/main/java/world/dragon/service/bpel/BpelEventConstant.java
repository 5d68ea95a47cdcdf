package world.dragon.service.bpel;

import world.dragon.util.ClassConstantsMap;

/**
 * BPEL-ENGINE 내부에서 사용하는 이벤트 타입 정의 클래스!  
 * <pre>
 *  32비트 값을 바이트 단위 마스크로 나누어 이벤트 분류를 구분한다.
 *      0x000000FF : Runtime
 *      0x0000FF00 : Repository
 *      0x00FF0000 : Model
 *      0xFF000000 : Process
 *</pre>
 */
public  interface BpelEventConstant {
  

  //---------------------------------------------------------------------------------------------------------//
  //              Runtime
  //---------------------------------------------------------------------------------------------------------//
  final int MASK_EVENT_RUNTIME    = 0x000000ff;
  
  /**
   * Runtime codes must stay within 1..0xFF so that masking with MASK_EVENT_RUNTIME keeps the code.
   * 18 is the highest in use.
   */
  final int EVENT_RUNTIME_REQUEST_START     = 1; // 요청 리소스 실행 시작  
  final int EVENT_RUNTIME_TRANSACTION_START = 2; // 트랜잭션 시작  
  final int EVENT_RUNTIME_TRANSACTION_START_ERROR = 3; // 트랜잭션 시작 오류  
  final int EVENT_RUNTIME_TRANSACTION_COMMIT   = 4; // 트랜잭션 커밋  
  final int EVENT_RUNTIME_TRANSACTION_ROLLBACK = 5; // 트랜잭션  롤백
  final int EVENT_RUNTIME_TRANSACTION_COMPLETE_ERROR = 6; // TERMINATE 후 트랜잭션 상태 미반영 
  final int EVENT_RUNTIME_TRANSACTION_INFO_LOST      = 7; // TERMINATE 트랜잭션 관련 정보 객체  없음 
  final int EVENT_RUNTIME_TRANSACTION_FORCE_ROLLBACK = 8; // 트랜잭션 강제 롤백
  
  final int EVENT_RUNTIME_INVOKE_START          = 9;
  final int EVENT_RUNTIME_PROCESS_LOOKUP_FAIL   = 10;
  final int EVENT_RUNTIME_INVOKE_TERMINATE      = 11; //도중 종료 
  final int EVENT_RUNTIME_INVOKE_ERROR          = 12;
  final int EVENT_RUNTIME_INVOKE_UNKNOWN_SYSTEM = 13;
  
  
  /**
   * Shares the value 13 with EVENT_RUNTIME_INVOKE_UNKNOWN_SYSTEM, so the two cannot be told apart
   * by type.
   */
  final int EVENT_RUNTIME_INVOKE_UNKNOWN_FAIL   = 13; 
  final int EVENT_RUNTIME_INVOKE_SUCCESS        = 14; // 호출 성공 

  final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_START = 15; // 결과 전송 시작 	
  final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_END   = 16; // 결과 전송 종료  
  final int EVENT_RUNTIME_COMMUNICATION_CHANNEL_ERROR        = 17; // 통신 채널 오류 
  final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_FAIL  = 18;


  //---------------------------------------------------------------------------------------------------------//
  //              Repository
  //---------------------------------------------------------------------------------------------------------//
  final int MASK_EVENT_REPOSITORY = 0x0000ff00;

  /**
   * Repository codes sit in the second byte: 0x0100 & MASK_EVENT_REPOSITORY is 0x0100, and the low
   * byte counts 0, 1, 2.
   */
  final int EVENT_REPOSITORY_SERVICE_START      = 0x0100; 
  final int EVENT_REPOSITORY_SERVICE_STOP       = 0x0101; 
  final int EVENT_REPOSITORY_SERVICE_DESTROY    = 0x0102; 


  //---------------------------------------------------------------------------------------------------------//
  //              Model
  //---------------------------------------------------------------------------------------------------------//
  final int MASK_EVENT_MODEL = 0x00ff0000;

  /**
   * Model codes put 0x01 in the third byte and count 0, 1, 2 in the low bits. The REPOSITORY_ in
   * the name still falls under the EVENT_ prefix.
   */
  final int EVENT_REPOSITORY_MODEL_LOAD         = 0x00010000; // 로드 
  final int EVENT_REPOSITORY_MODEL_UNLOAD       = 0x00010001; // 언로드
  final int EVENT_REPOSITORY_MODEL_RELOAD       = 0x00010002; // 리로드


  //---------------------------------------------------------------------------------------------------------//
  //              Process
  //---------------------------------------------------------------------------------------------------------//
  final int MASK_EVENT_PROCESS = 0xFF000000;

  /**
   * Process codes set the top byte to 0x01. ProcessEvent.fire rejects any type whose top byte is
   * zero.
   */
  final int EVENT_PROCESS_MODEL_INVOKE           = 0x01000000; // 호출    
  final int EVENT_PROCESS_MODEL_PREPARE          = 0x01000001; // 준비  
  
  final int EVENT_PROCESS_MODEL_PATCH_START          = 0x01000002; // 수집 시작   
  final int EVENT_PROCESS_MODEL_PATCH_RECORD_PROCEED = 0x01000003; // 수집 정상 
  final int EVENT_PROCESS_MODEL_PATCH_RECORD_ERROR   = 0x01000004; // 수집 시 오류 발생 
  final int EVENT_PROCESS_MODEL_PATCH_RECORD_FAIL    = 0x01000005; // 수집 시 장애 발생 
  final int EVENT_PROCESS_MODEL_PATCH_FINISH         = 0x01000006; // 완료 단계  
  final int EVENT_PROCESS_MODEL_FINAL_FAIL           = 0x01000007; 
  
        
  //--------------------------------------------------------------------------------------------------------//
  final ClassConstantsMap CONSTANT_MAP= new ClassConstantsMap(BpelEventConstant.class,"EVENT_");
  
}
