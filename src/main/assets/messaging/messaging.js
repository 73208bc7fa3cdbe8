// Content script of the built-in extension, on every page. A page asks for OCR with
// window.postMessage({type: "ocr", runtimeId, image}, "*"); the app answers over the native port
// "browser", and the page gets an "ocr" event on window whose detail is the result.
const port = browser.runtime.connectNative("browser");

port.onMessage.addListener(message => {
  if (message.type === "ocr") {
    window.dispatchEvent(new CustomEvent("ocr", {detail: cloneInto(message.json.detail, window)}));
  }
});

window.addEventListener("message", event => {
  const data = event.data;
  if (event.source === window && data && data.type === "ocr") {
    port.postMessage({type: "ocr", runtimeId: data.runtimeId, image: data.image});
  }
});

// The page's web app manifest goes to the app once.
const manifestLink = document.querySelector('link[rel="manifest"]');
if (manifestLink) {
  fetch(manifestLink.href)
    .then(response => response.json())
    .then(manifest => browser.runtime.sendNativeMessage("browser", {type: "WPAManifest", manifest}))
    .catch(error => console.error("GartaBex: web app manifest not sent", error));
}
