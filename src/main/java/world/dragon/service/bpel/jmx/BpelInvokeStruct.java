/*
 * Holds a single BPEL call: the fixed pid, a fresh empty CommonRequest created in the constructor
 * for the caller to fill, and a result slot that stays null until setResult is called.
 */
package world.dragon.service.bpel.jmx;

import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;

/**
 * BPEL调用结构类
 */
public final class BpelInvokeStruct {

    final String pid;

    final CommonRequest parameter;

    /**
     * Not final, unlike pid and parameter, because it is filled after the call.
     */
    CommonResponse result;

    public BpelInvokeStruct(String pid) {
        this.pid = pid;
        this.parameter = new CommonRequest();
    }

    public String getPid() {
        return pid;
    }

    public CommonRequest getParameter() {
        return parameter;
    }

    public CommonResponse getResult() {
        return result;
    }
    
    public void setResult(CommonResponse result) {
        this.result = result;
    }
}
