// Run in the page after every load. The app sends each event as GnAndroidApi.triggerEvent(name,
// data); the page hears it as a DOM event of that name on window, with the data as its detail.
window.GnAndroidApi = {
    triggerEvent: function (name, data) {
        window.dispatchEvent(new CustomEvent(name, { detail: data }));
    }
};
