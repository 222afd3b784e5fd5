/*
 * Lists the failure kinds reported to the channel API's listener, from network and login faults to
 * full or missing channels and refused permissions.
 */
package com.taldelor.api.voichannel;

/**
 * Errors reported through VoiChannelAPIListener.onError.
 */
public enum ErrorType {
    ErrorUnknown,
    ErrorNetworkInvalid,
    ErrorInvalidUserID,
    ErrorUserIDInUse,
    ErrorUserNotExsit,
    ErrorWrongPassword,
    ErrorServerIsFull,
    ErrorChannelIsFull,
    ErrorChannelIsNotExist,
    ErrorAppNotExsit,
    ErrorPermissionDenial,
}
