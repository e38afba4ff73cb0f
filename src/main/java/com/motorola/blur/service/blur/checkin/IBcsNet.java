/*
 * Declares the checkin network side. marshalRequestData packs event and stat lists, optionally
 * with the profile, into a request. upload sends it and reports status through an IResultHandler
 * callback.
 */
package com.motorola.blur.service.blur.checkin;

import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;

import java.util.List;

interface IBcsNet {

    interface IResultHandler {
        void status(CheckinUtils.Error e);
    }

    CheckinUtils.Error upload(IResultHandler handler);

    boolean marshalRequestData(List<CheckinProtocol.Event> events,
            List<CheckinProtocol.Stat> stats, boolean sendProfile);

    boolean hasCreds();

    long getCheckinPayloadSize();

    boolean inProgress();

    String getDeviceProperties();

}
