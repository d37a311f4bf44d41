// MRAID script of the ad server stand-in: no ads are served, so it defines nothing.
