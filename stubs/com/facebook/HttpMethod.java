// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK.
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
