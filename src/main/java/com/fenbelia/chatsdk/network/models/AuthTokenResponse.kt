/*
 * Body returned by getAuthToken, carrying the token string.
 */
package com.fenbelia.chatsdk.network.models

data class AuthTokenResponse(
    val token: String
)
