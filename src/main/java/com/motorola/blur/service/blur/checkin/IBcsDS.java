/*
 * Describes a checkin data source, set up through configure(config). It hands out event lists,
 * chosen by special checkin type or by a time range with count and size limits, each with its
 * oldest and newest timestamps. It also hands out stats, and clears events before a time or clears
 * a given stats list.
 */
package com.motorola.blur.service.blur.checkin;

import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;

import java.util.List;

interface IBcsDS
{
    interface IEventList {
       List<CheckinProtocol.Event> events();
       long oldest();
       long newest();
       
       void clearData();
    }
    
    interface IStatList {
       List<CheckinProtocol.Stat> stats();
    }
    
    String metaData();
    
    void configure(IBcsConfig config);
    
    IEventList events(BcsCore.SpecialCheckinType t);
    
    IEventList events(long start, long end, long events, long size);
    
    IStatList stats();

    void clearEvents(long time);
    
    void clearStats(IStatList stats);
    
    void update(IBcsConfig config);
    
}
