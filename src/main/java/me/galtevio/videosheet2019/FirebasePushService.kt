/*
 * Declares a Firebase messaging service that adds no behaviour of its own.
 */
package me.galtevio.videosheet2019

import com.google.firebase.messaging.FirebaseMessagingService

class FirebasePushService : FirebaseMessagingService()
