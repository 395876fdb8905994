package com.flipboard.networking.flap.data

/** The list that a FLAP list response carries under "result". */
typealias ResultList<T> = List<T>
