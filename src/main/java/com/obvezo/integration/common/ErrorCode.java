/*
 * Defines numeric result codes for success, connection and HTTP failures, failed lookups of named
 * server objects, and unknown errors, each exposed through getValue.
 */
package com.obvezo.integration.common;

public enum ErrorCode {
    success(0),

    // http error to connect to TM1 rest service
    illegalURL(101),
    httpException(102),
    connectException(103),

    /**
     * The HTTP statuses noted beside each constant map onto a sequential range, 104 to 116, rather
     * than reusing the status numbers.
     */
    movedPermanently(104),      //301
    seeOther(105),              //303
    notModified(106),           //304
    temporaryRedirect(107),     //307

    badRequest(108),            //400
    unauthorized(109),          //401
    forbidden(110),             //403
    notFound(111),              //404
    methodNotAllowed(112),      //405
    conflict(113),              //409

    internalServerError(114),   //500
    notImplemented(115),        //501
    badGateway(116),            //502

    loginInfoError(117),
    parsePropertyError(118),
    resourcePropertyException(119),
    columnCountError(120),
    notConnected(121),

    // tm1 errror
    serverNotFound(122),
    cubeNotFound(123),
    dimensionNotFound(124),
    viewNotFound(125),
    processNotFound(126),
    subsetNotFound(127),
    hierarchyNotFound(128),
    elementNotFound(129),
    namespaceNotFound(130),

    fileNotFound(131),

    protocolException(132),

    pmsystemException(133),
    pmsystemNotFound(134),

    /**
     * Minor process error
     */
    processMinorError(135),

    //unknown error
    systemException(998),
    unknowError(999);

    /**
     * This is the integer reported to callers. Constant names are lowercase, so Enum.valueOf
     * lookups need the exact casing.
     */
    private final int value;

    private ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
