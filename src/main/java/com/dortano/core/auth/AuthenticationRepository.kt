package com.dortano.core.auth

/**
 * The app's authentication; AuthComponent provides one shared instance.
 */
interface AuthenticationRepository
