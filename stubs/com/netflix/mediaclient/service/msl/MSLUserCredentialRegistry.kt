// Stand-in for the maker's MSL user credential registry: the credentials of one user (null: the default user).
package com.netflix.mediaclient.service.msl

class MSLUserCredentialRegistry(val userId: String?)
