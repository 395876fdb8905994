package flipboard.service

// no cached, bundled or downloaded copy: a refetch is due
class NoFileBytes : RefetchSchedule(true)
