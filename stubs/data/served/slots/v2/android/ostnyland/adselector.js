// Ad selector of the ad server stand-in: it offers no ads, so every slot stays empty.
var adSelector = {getInstance: function() {
  var state = {};
  return {
    setState: function(s) { state = JSON.parse(s); },
    getState: function() { return state; },
    enableAd: function(id) {},
    getAdList: function() { return []; },
    getAd: function(p) { return {id: 'null', currentState: JSON.stringify(state)}; },
    didShowAdForSlot: function(id, slot) {},
    didNotShowAdForSlot: function(id, slot) {}
  };
}};
