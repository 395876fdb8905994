package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** Whether the flap server can sign in at a fediverse instance, and the instance's host as it knows it. */
@Serializable
class InstanceResult(val host: String? = null) : FlapResult()
