// Stand-in for Firebase's Kotlin entry point, which the analytics and remote config stand-ins extend.
package com.google.firebase.ktx

object Firebase
