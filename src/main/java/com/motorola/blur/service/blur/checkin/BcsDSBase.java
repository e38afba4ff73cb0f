/*
 * Supplies the list containers that data sources return to BcsCore. StatList collects stats
 * without filtering. EventList accepts only events whose time falls inside its limits and tracks
 * the oldest and newest accepted times, which BcsCore uses to tell a data source how far to clear.
 */
package com.motorola.blur.service.blur.checkin;

import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;

import java.util.LinkedList;
import java.util.List;

abstract class BcsDSBase implements IBcsDS {

    public static final class StatList implements IBcsDS.IStatList {
        private final List<CheckinProtocol.Stat> _stats;

        public StatList() {
            _stats = new LinkedList<CheckinProtocol.Stat>();
        }

        public List<CheckinProtocol.Stat> stats() {
            return _stats;
        }

        public boolean addStat(CheckinProtocol.Stat s) {
            _stats.add(s);
            return true;
        }
    }

    public static final class EventList implements IBcsDS.IEventList {
        private final long _lowerLimit;
        private final long _upperLimit;
        private final List<CheckinProtocol.Event> _events;
        private long _oldest;
        private long _newest;
        public EventList(long lowerLimit, long upperLimit) {
            _events = new LinkedList<CheckinProtocol.Event>();
            // Sentinel starting values, so the first accepted event sets both bounds.
            _oldest = Long.MAX_VALUE;
            _newest = 0;
            _lowerLimit = lowerLimit;
            _upperLimit = upperLimit;
        }
        public List<CheckinProtocol.Event> events() {
            return _events;
        }
        public long oldest() {
            // An empty list reports its limit instead of the sentinel, so callers still get a
            // usable time.
            return _events.isEmpty() ? _lowerLimit : _oldest;
        }
        public long newest() {
            return _events.isEmpty() ? _upperLimit : _newest;
        }
        public void clearData() {
            _events.clear();
        }
        // A limit of 0 means that side is unbounded
        public boolean inRange(long time) {
            return (_lowerLimit == 0 || time >= _lowerLimit) && (_upperLimit == 0 || time <= _upperLimit);
        }

        /**
         * Out-of-range events are rejected without touching the bounds. With limits 100 and 200,
         * an event at 250 returns false.
         */
        public boolean add(CheckinProtocol.Event e) {
            final long time = e.getTime();
            if (!inRange(time))
                return false;
            else {
                _events.add(e);
                if (time < _oldest)
                    _oldest = time;
                if (time > _newest)
                    _newest = time;
                return true;
            }
        }
    }
}
