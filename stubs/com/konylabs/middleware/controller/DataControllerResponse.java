// Stand-in for the middleware host's response: the service does not use it.
package com.konylabs.middleware.controller;

public class DataControllerResponse {
}
