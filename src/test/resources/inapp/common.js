// Stand-in for the in-app page script: renders the message the SDK's bridge hands over, closes it
// on a click on an element marked data-close, and tells the SDK when it is ready to be seen.
document.addEventListener('DOMContentLoaded', function () {
  var bridge = window.DfnInAppMessage;
  var message = JSON.parse(bridge.getMessage());
  var root = document.getElementById('dfn-in-app-message-root');
  document.body.style.background = message.overlay_color;
  root.style.background = message.bg_color;
  root.innerHTML = message.html;
  root.addEventListener('click', function (e) {
    if (e.target.hasAttribute('data-close')) bridge.close();
  });
  bridge.loaded();
});
