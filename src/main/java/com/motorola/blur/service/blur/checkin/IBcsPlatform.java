/*
 * Abstracts the platform under checkin. init and shutdown bracket its use, and a registered
 * IEventHandler gets one of five event kinds with an int parameter. eventDone reports each result,
 * and getters supply config, data sources, network and network state.
 */
package com.motorola.blur.service.blur.checkin;

interface IBcsPlatform {

    interface IEventHandler {
        enum Event {
            CALL_HOME,
            CONFIG,
            PERIODIC,
            PROFILE,
            CALL_HOME_FT
        }
        
        void handleEvent(Event reason, int param);
    }

    void init();

    void shutdown();

    void registerHandler(IEventHandler handler);

    IBcsConfig getConfig();

    IBcsDS[] getDataSources();

    IBcsNet getNetwork();

    IBcsNetState getNetworkState();

    void logDS(String tag, String msg);

    void eventDone(IEventHandler.Event reason, int param, CheckinUtils.Error e);

    void handleConfigChanges();

    String getDeviceProperties();

}
