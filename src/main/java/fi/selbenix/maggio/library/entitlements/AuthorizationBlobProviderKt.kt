package fi.selbenix.maggio.library.entitlements
