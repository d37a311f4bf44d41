// Ad selector of NewsSlotAdTest: once its package is in, the news feed's slot gets the ad at every ask.
var adSelector = {getInstance: function() {
  var enabled = false, state = {};
  return {
    setState: function(s) { state = JSON.parse(s); },
    getState: function() { return state; },
    enableAd: function(id) { enabled = true; },
    getAdList: function() { return [{id: 'newsad', url: 'file:src/test/resources/slotads/newsad'}]; },
    getAd: function(p) { return {id: enabled && p.slotName === 'news-articles' ? 'newsad' : 'null', currentState: JSON.stringify(state)}; },
    didShowAdForSlot: function(id, slot) {},
    didNotShowAdForSlot: function(id, slot) {}
  };
}};
