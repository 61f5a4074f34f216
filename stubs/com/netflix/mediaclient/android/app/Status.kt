// Stand-in for the maker's status type: a marker for an agent's outcome.
package com.netflix.mediaclient.android.app

interface Status
