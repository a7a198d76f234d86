package com.calreza.data.repository

import com.calreza.domain.model.RecordWithCategory

/**
 * `loadAll` 의 최신순 정렬 — 날짜 내림차순.
 */
class NewestRecordFirstComparator : Comparator<RecordWithCategory> {
    /**
     * Comparing b against a reverses the natural order, so the newest dates come first.
     */
    override fun compare(a: RecordWithCategory, b: RecordWithCategory): Int =
        compareValues(b.record.date, a.record.date)
}
