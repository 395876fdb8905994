package com.flipboard.external

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.meldetor.InstanceSelectorUiState
import app.meldetor.InstanceConnectionState
import com.flipboard.networking.NetworkResult
import com.flipboard.networking.flap.FlapService
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Connects an account at a fediverse instance that the user names: the flap server is asked
 * whether it can sign in there, and the host goes on to the login when it can. The state is read
 * by the instance selector while it composes.
 */
class ActivityPubInstanceSelectorViewModel(private val flapService: FlapService = FlapService()) : ViewModel() {
    private var state by mutableStateOf(InstanceSelectorUiState())

    fun getSelectorState(): InstanceSelectorUiState = state

    fun setLoading(loading: Boolean) {
        state = state.copy(loading = loading)
    }

    /** Back to no popup and no progress. */
    fun resetState() {
        state = InstanceSelectorUiState()
    }

    /**
     * A known instance goes to [onConnected] (its host, as the server names it); an unknown one
     * shows the server's reason, a failed connection and any other failure their own popups.
     */
    fun connectToInstance(service: String, host: String, onConnected: (String) -> Unit) {
        setLoading(true)
        viewModelScope.launch {
            state = when (val result = flapService.checkInstance(service, host)) {
                is NetworkResult.NetworkSuccess -> if (result.data.success) {
                    onConnected(result.data.host ?: host)
                    InstanceSelectorUiState()
                } else {
                    InstanceSelectorUiState(false, InstanceConnectionState.NO_INSTANCE, result.data.displaymessage ?: result.data.errormessage)
                }
                is NetworkResult.NetworkError -> InstanceSelectorUiState(
                    false, if (result.error is IOException) InstanceConnectionState.CONNECTION else InstanceConnectionState.UNKNOWN,
                )
            }
        }
    }
}
