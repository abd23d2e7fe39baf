// Added to company pages at document start, before Capacitor's runtime is in the page, so the
// plugin is looked up only when a page exports a document (data in base64).
window.norranixExportDocument = function (name, data) {
  return window.Capacitor.Plugins.LocalDocuments.save({ name: name, data: data });
};
